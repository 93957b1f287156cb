/*
 * Parses a raw NF-e 3.10 submission batch, normalizes and validates its first note in place, and
 * serializes it back to a string. preConverterParaString runs the steps in order: parse with
 * XMLBeans, fill defaults and rebuild the access key (aprumarNFE), copy e-mail addresses into the
 * custom content, check the emission type against the contingency tags, then mark homologation
 * notes. Every step reads or changes only the note at index 0 of the batch. The order matters
 * because the later steps read ide fields that aprumarNFE may have defaulted. Configuration and
 * environment are looked up by the issuer CNPJ through inherited methods.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.TAmb;
import br.inf.portalfiscal.nfe3_10.TEnviNFe;
import br.inf.portalfiscal.nfe3_10.TMod;
import br.inf.portalfiscal.nfe3_10.TNFe;
import br.inf.portalfiscal.nfe3_10.TProcEmi;
import br.inf.portalfiscal.nfe3_10.TVeiculo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

@SuppressWarnings("deprecation")
public class PreConversorEnvioNfeXmlSefazNormalizerV3_10 extends PreConversorEnvioNfeXmlSefazNormalizerV2_00 {
	private static final Logger LOG = Logger.getLogger(PreConversorEnvioNfeXmlSefazNormalizerV3_10.class);
	static final String REJ_NORMAL_COM_TAG_CONTINGENCIA = "Tipo de emissão normal com tags de contingência. Retire as tags dhCont e/ou xJust ou altere o tipo de emissão para contingência";
	static final String REJ_EPEC_SEM_TAG_CONTINGENCIA = "Tipo de emissão epec sem tags de contingência. Insira as tags dhCont e/ou xJust ou altere o tipo de emissão para normal";
	
	/**
	 * Set once in the constructor: NFCE_3_10 for NFC-e and NFE_3_10 otherwise. Its version string
	 * is written into infNFe.versao.
	 */
	private final VERSAO_ME versao;
	
	public PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME modelo) {
		// Any model other than NF-e or NFC-e is refused before a version is chosen.
		if( ! modelo.isNfeNfce() ) throw new IllegalArgumentException("preconversor somente suporta versoes dos modelos NFE e NFCE");
		
		if( modelo.isNfce() ) {
			this.versao = VERSAO_ME.NFCE_3_10;
		} else {
			this.versao = VERSAO_ME.NFE_3_10;
		}
    }
	
	@Override
	protected String preConverterParaString( EMensagemCrua emsg, EConteudoCustomizado ecustom ) throws ConversaoException {
		LOG.trace(new StringBuilder("XML SEFAZ original:\n").append(emsg.getConteudo()).toString());

		EnviNFeDocument envi;
		try {
			XmlOptions xmlOptions = new XmlOptions();
			xmlOptions.setDocumentType(EnviNFeDocument.type);
			xmlOptions.setLoadStripWhitespace();
			envi = EnviNFeDocument.Factory.parse(emsg.getConteudo(), xmlOptions);
		} catch(XmlException e) {
			// A parse failure becomes a schema-failure rejection that carries the XMLBeans
			// message.
			throw new ConversaoException( 
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), 
					new StringBuilder("Erro no parse do xmlbeans SEFAZ: ").append(e.getMessage()).toString(), e );
		}		
		
		aprumarNFE(envi);
		
		updateContCustomWithEmails3_10(envi, ecustom);

		// Runs after aprumarNFE because tpEmis may have been defaulted to normal there. A note
		// with no tpEmis but with dhCont is therefore rejected as normal.
		checkTpEmiss(envi);
		
		tratarDFeHomologacao(envi);		
		
		String xmlString = XmlBeanUtil.xmlText(envi);		
		LOG.trace(new StringBuilder("XML SEFAZ normalizado:\n").append(xmlString).toString());		
		return xmlString;		
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return versao;
	}

	public void aprumarNFE(EnviNFeDocument envi) throws ConversaoException {

		// recuperando config para CNPJ
		KeyedConfigAmbiente config = obtemConfiguracao( envi.getEnviNFe().getNFeArray(0).getInfNFe().getEmit().getCNPJ() );
		
		TEnviNFe enviNFe = envi.getEnviNFe();

		// indSinc comes from configuration only when the input omits it.
		if( enviNFe.getIndSinc() == null ) {
			enviNFe.setIndSinc( TEnviNFe.IndSinc.Enum.forString( config.getString(MEConfig.ME_KEYS.CONVERSOR_NFE310_INDSINC_PADRAO) ) );
		}
		
		TNFe nfe = enviNFe.getNFeArray(0);
		
		TNFe.InfNFe infNFe = nfe.getInfNFe();
		// 1. VERSAO NFE
		nfe.getInfNFe().setVersao(this.getVersaoME().getVersao());

		// 2. TAG IDE 
		TNFe.InfNFe.Ide ide = infNFe.getIde();
		// 2.01 MODELO: padrao 55 quando vazio
		if( ide.getMod() == null ) {
			ide.setMod( TMod.X_55 );
		}
		
		// 2.02 INDICADOR DE CONSUMIDOR FINAL
		if( ide.getIndFinal() == null ) {
			ide.setIndFinal( TNFe.InfNFe.Ide.IndFinal.X_0 );
		}
		// 2.03 INDICADOR DE PRESENCA
		if( ide.getIndPres() == null ) {
			ide.setIndPres( TNFe.InfNFe.Ide.IndPres.X_0 );
		}		
		
		// 2.04 PROCESSO DE EMISSAO
		ide.setProcEmi( TProcEmi.Enum.forString(CtesNFE.ProcEmissao.APLIC_CONTRIBUINTE.getValue()) );
		
		// 2.05 CNF (8 digitos)
		definirCodigoNumerico(infNFe);

		// 3. ID: CHAVE DE ACESSO
		String chNFe = ChaveAcessoUtil.montarChaveAcesso(nfe);
		infNFe.setId("NFe" + chNFe);
		
			
		// 4. COISAS DIVERSAS DE SCHEMA
		tratarCamposDiversosNfe(nfe);

		// Decimal completion runs only when the configuration flag is on. Any exception it throws
		// is wrapped as an unexpected conversion failure.
		if( config.getBoolean(MEConfig.ME_KEYS.CONVERSOR_NFE_GERAL_COMPLETAR_DECIMAIS) ) {
			try {
				XmlBeanUtil.corrigirDecimais(infNFe);
			} catch( Exception e ) {
				throw new UnexpectedConversaoException( 
						MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), 
						e.getMessage(), 
						e );
			}
		}		
		
	}
	
	/**
	 * The plate of the main vehicle, when present, and of every trailer is passed through the
	 * inherited trataPlaca.
	 */
	private static void tratarCamposDiversosNfe(TNFe nfe) {
		// 1. TAG VEICULO 
		TNFe.InfNFe.Transp transp = nfe.getInfNFe().getTransp();
		// 1.1 VEICULO
		if( transp.isSetVeicTransp() ) {
			transp.getVeicTransp().setPlaca( trataPlaca(transp.getVeicTransp().getPlaca()) );
		}
		// 1.2 REBOQUES
		for( TVeiculo veic : transp.getReboqueArray() ) {
			veic.setPlaca( trataPlaca(veic.getPlaca()) );
		}
	}
	
	/**
	 * Fills missing fields and then validates the check digit. For cNF: if absent it becomes
	 * "00000000", a 9-character value such as "123456789" is rejected, and shorter values are kept
	 * as given.
	 */
	protected void definirCodigoNumerico(TNFe.InfNFe infNFe) throws ConversaoException {
		TNFe.InfNFe.Ide ide = infNFe.getIde();

		// 0. CNF
		String cnfOrig = ide.getCNF();
		if( cnfOrig == null ) {
			ide.setCNF("00000000");
			
		} else if( cnfOrig.length() > 8 ) {
			throw new ConversaoException( 
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), 
					"cNF informado tem 9 digitos mas na versao 2.0 deve ter somente 8." );
		}

		// 1. CDV
		String cdvOrig = ide.getCDV();
		// A placeholder lets the key be assembled. cdvOrig stays null, so the comparison below is
		// skipped and the computed digit replaces the placeholder.
		if( cdvOrig == null ) ide.setCDV(String.valueOf(0));
		
		// 1.2. TIPO EMISSAO
		TNFe.InfNFe.Ide.TpEmis.Enum tpEmisOrig = ide.getTpEmis();
		if( tpEmisOrig == null ) ide.setTpEmis( TNFe.InfNFe.Ide.TpEmis.Enum.forString(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString()) );
		
		// 2. DIGITO VERIFICADOR: calculado e conferido com o informado
		String dv = ChaveAcesso.calculaDigitoVerificador( ChaveAcessoUtil.montarChaveAcesso(infNFe) );
		if( cdvOrig != null && ! dv.equals(cdvOrig) ) {
			throw new ConversaoException( 
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), 
					String.format(
							"Digito verificador da chave de acesso especificado no arquivo '%s' nao corresponde ao correto: '%s'. Nao informe o digito verificador para que o sistema calcule automaticamente.", 
							cdvOrig, 
							dv ) );
		}
		ide.setCDV(dv);

		
	}	

	/**
	 * Collects the recipient e-mail plus the comma-separated lists in obsCont entries whose xCampo
	 * is emailDest or emailTransportador, ignoring case. For example, dest "a@x" and emailDest
	 * "b@x, c@x" give [a@x, b@x, c@x].
	 */
	private void updateContCustomWithEmails3_10(EnviNFeDocument envi, EConteudoCustomizado ecustom) {
		TNFe.InfNFe infNfe = envi.getEnviNFe().getNFeArray(0).getInfNFe();
		
		List<String> listaEmails = new ArrayList<String>();
		StringBuilder xmlCustom = new StringBuilder();
		
		//email destinatario 
		TNFe.InfNFe.Dest dest = infNfe.getDest();
		if( dest != null && dest.getEmail() != null ) {
			String emailDest = dest.getEmail();
			listaEmails.add(emailDest.trim());
		}

		// Emails em InfAdic-ObsCont
		if( infNfe.isSetInfAdic() ) {		
			if( infNfe.getInfAdic().getObsContArray() != null && infNfe.getInfAdic().getObsContArray().length > 0 ) {
				TNFe.InfNFe.InfAdic.ObsCont[] obsContList = infNfe.getInfAdic().getObsContArray();
				for( TNFe.InfNFe.InfAdic.ObsCont obsCont : obsContList ) {
					if( obsCont.getXCampo().equalsIgnoreCase("emailDest") 
							|| obsCont.getXCampo().equalsIgnoreCase("emailTransportador") ) {
						String[] emailsCopia = obsCont.getXTexto().split(",");
						for( String email : emailsCopia ) {
							listaEmails.add(email.trim());
						}			
					}
				}
				
				if( !listaEmails.isEmpty() ) 
					LOG.debug("extraindo de obsCont e-mails informados pelo ERP");
			}
		}
		
		// When no address is found, ecustom is left untouched.
		if( ! listaEmails.isEmpty() ) {
			String contCustom = null;

			// The XML is assembled by string concatenation, so the joined address list is escaped
			// before insertion.
			xmlCustom
				.append("<conteudoCustomizado>")
					.append("<emailCopia xmlns=\"http://www.zenmeren.com.br/nfe\">")
						.append("<listaEmails>")
							.append(escaparTextoXml(Texto.merge(listaEmails, ",", true)))
						.append("</listaEmails>")
						.append("<enviarDanfe/>")
					.append("</emailCopia>")
				.append("</conteudoCustomizado>");
	
			// The new fragment is merged into any existing custom content rather than replacing
			// it.
			contCustom = ConversorUtil.getInstance().mergeConteudoCustomizado( ecustom.getXmlConteudoCustomizado(), xmlCustom.toString() );
			ecustom.setXmlConteudoCustomizado(contCustom);		
		}
	}
	
	/**
	 * Escapes the five XML special characters, so "a<b&c" becomes "a&lt;b&amp;c". Null input
	 * returns null.
	 */
	private static String escaparTextoXml(String texto) {
		if( texto == null ) return null;
		StringBuilder sb = new StringBuilder(texto.length());
		for( char c : texto.toCharArray() ) {
			switch( c ) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * The note's environment comes from tpAmb, or from the application environment for the issuer
	 * CNPJ when tpAmb is missing. If either environment is homologation, the recipient name is
	 * replaced, and for NFC-e the first item's description is replaced as well.
	 */
	protected void tratarDFeHomologacao(EnviNFeDocument envi) {
		TNFe nfe = envi.getEnviNFe().getNFeArray(0);
		TNFe.InfNFe inf = nfe.getInfNFe();
		TAmb.Enum xamb = inf.getIde().getTpAmb();
		
		TIPO_AMBIENTE ambNota = null;
		TIPO_AMBIENTE ambAplicacao = getAmbienteAplicacao( new UCpfCnpj(inf.getEmit().getCNPJ()) );

		if( xamb != null ) {
			ambNota = TIPO_AMBIENTE.fromValue(xamb.toString()); 
		} else {
			ambNota = ambAplicacao;
		}
		
		if( ambNota.equals(TIPO_AMBIENTE.HOMOLOGACAO) || ambAplicacao.equals(TIPO_AMBIENTE.HOMOLOGACAO) ) {			
			TNFe.InfNFe.Dest dest = inf.getDest();

            if( dest != null ) {
                tratarDestinatarioHomologacao(dest);
            }
            
            // ide.mod was defaulted in aprumarNFE, so it is set at this point.
            String mod = inf.getIde().getMod().toString();
            MODELO_ME modelo = MODELO_ME.fromString(mod);
            if( modelo.isNfce() ) {
                tratarPrimeiroItemHomologacao(inf);
            }
		} 
	}
	
	protected void tratarPrimeiroItemHomologacao(TNFe.InfNFe inf) {
        // Only item 0 is changed. The other items keep their descriptions.
        TNFe.InfNFe.Det.Prod prod = inf.getDetArray(0).getProd();
        prod.setXProd("NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
	}
	
	protected void tratarDestinatarioHomologacao(TNFe.InfNFe.Dest dest) {
        dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
	}
	
	/**
	 * Normal emission (tpEmis X_1) must carry neither dhCont nor xJust, and EPEC (X_4) must carry
	 * both. For example, EPEC with dhCont but no xJust is rejected. Other emission types are not
	 * checked here.
	 */
	private void checkTpEmiss(EnviNFeDocument envi) throws ConversaoException {
		TNFe.InfNFe.Ide ide = envi.getEnviNFe().getNFeArray(0).getInfNFe().getIde();
		boolean hasDhCont = ide.isSetDhCont();
		boolean hasXJust = ide.isSetXJust();

		boolean isEmisNormal = ide.getTpEmis() == TNFe.InfNFe.Ide.TpEmis.X_1;
		boolean isEmisEPEC = ide.getTpEmis() == TNFe.InfNFe.Ide.TpEmis.X_4;

		if( (hasDhCont || hasXJust) && isEmisNormal ) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), REJ_NORMAL_COM_TAG_CONTINGENCIA);
		}
		if( isEmisEPEC && (! hasDhCont || ! hasXJust) ) {
			throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), REJ_EPEC_SEM_TAG_CONTINGENCIA);
		}
	}

}
