package br.com.zenmeren.me.recepcao.sefaz;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.UnexpectedConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.CtesNFE;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.inf.portalfiscal.nfe2_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe2_00.TAmb;
import br.inf.portalfiscal.nfe2_00.TMod;
import br.inf.portalfiscal.nfe2_00.TNFe;
import br.inf.portalfiscal.nfe2_00.TNFe.InfNFe;
import br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Dest;
import br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Ide;
import br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Ide.TpEmis;
import br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.InfAdic.ObsCont;
import br.inf.portalfiscal.nfe2_00.TNFe.InfNFe.Transp;
import br.inf.portalfiscal.nfe2_00.TProcEmi;
import br.inf.portalfiscal.nfe2_00.TVeiculo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Pré-Conversor para NFe Layout 2.00.
 * 
 * O Pré-Conversor normaliza o XML de envio e gera o conteúdo customizado com
 * os e-mails informados na NF-e.
 */
public class PreConversorEnvioNfeXmlSefazNormalizerV2_00 extends
		AbstractPreConversorEnvioBase {

	private static final Logger log = Logger
			.getLogger(PreConversorEnvioNfeXmlSefazNormalizerV2_00.class);

	/**
	 * {@inheritDoc} Consiste em:
	 * <ol>
	 * <li>Fazer o parse do xml origem;</li>
	 * <li>Aprumar tags mod, procEmi, tpEmis, cDV, cNF e o Id;</li>
	 * <li>Resolver o conteúdo customizado que nasce no Message Exchange;</li>
	 * <li>Alterar o destinatario em ambiente de homologacao;</li>
	 * </ol>
	 */
	@Override
	protected String preConverterParaString(EMensagemCrua emsg,
			EConteudoCustomizado ecustom) throws ConversaoException {
		log.trace("XML SEFAZ original:\n" + emsg.getConteudo());

		EnviNFeDocument envi;

		try {
			// The parse is pinned to the enviNFe document type, so a document with a different
			// root fails here as a ConversaoException carrying the schema rejection message.
			envi = EnviNFeDocument.Factory.parse(emsg.getConteudo(),
					new XmlOptions().setDocumentType(EnviNFeDocument.type));
		} catch (XmlException e) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
					"Erro no parse do xmlbeans SEFAZ: " + e.getMessage(), e);
		}

		// The NF-e is normalized before the e-mails are read and before the homologation name is
		// set, so those later steps see the defaulted fields.
		this.aprumarNFE(envi);

		this.updateContCustomWithEmails2_00(envi, ecustom);

		// alterando destinatario para mensagem de nota de homologacao.
		this.tratarDestinatarioHomologacao(envi);
		
		return XmlBeanUtil.xmlText(envi);
	}

	@Override
	protected boolean suportaValidacao() {
		// This pre-converter declares that it does not take part in validation, so the XML
		// returned here is not checked by that step.
		return false;
	}

	/**
	 * Obtém o formato de integração deste conversor
	 */
	@Override
	public FORMATO_INTEGRACAO getFormatoEntrada() {
		return FORMATO_INTEGRACAO.NFE_LOTE_SEFAZ;
	}

	/**
	 * Obtém o formato de integração do conversor de saída deste conversor
	 */
	@Override
	public FORMATO_INTEGRACAO getFormatoSaida() {
		return FORMATO_INTEGRACAO.NFE_LOTE_SEFAZ;
	}

	/**
	 * Obtém a ME_versao deste conversor
	 */
	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_2_00;
	}

	public void aprumarNFE(EnviNFeDocument envi) throws ConversaoException {

		// Only the first NFe of the batch is normalized. Any other NFe elements are returned as
		// they arrived.
		TNFe nfe = envi.getEnviNFe().getNFeArray(0);

		TNFe.InfNFe infNFe = nfe.getInfNFe();
		// The layout version comes from getVersaoME(), which this class fixes at the 2.00 value.
		nfe.getInfNFe().setVersao(getVersaoME().getVersao());

		Ide ide = infNFe.getIde();
		// The model defaults to 55 only when it is absent. A model sent by the caller is kept.
		if (ide.getMod() == null) {
			ide.setMod(TMod.X_55);
		}

		ide.setProcEmi(TProcEmi.Enum.forString(CtesNFE.ProcEmissao.APLIC_CONTRIBUINTE
				.getValue()));

		// This must run before the Id is built, because the access key reads cNF, cDV and tpEmis,
		// which this call fills in.
		definirCodigoNumerico(infNFe);

		// coloca o ID da NFe
		String chNFe = ChaveAcessoUtil.montarChaveAcesso(nfe);
		// The Id is the literal prefix "NFe" followed by the access key assembled from the
		// now-complete ide fields.
		infNFe.setId("NFe" + chNFe);

		tratarCamposDiversosNfe(nfe);

		KeyedConfigAmbiente config = obtemConfiguracao(envi.getEnviNFe()
				.getNFeArray(0).getInfNFe().getEmit().getCNPJ());

		// Decimal completion runs only for issuers whose configuration enables it. Any failure is
		// rethrown as an unexpected conversion error with the TXT-conversion rejection message.
		if (config.getBoolean(MEConfig.ME_KEYS.CONVERSOR_NFE_GERAL_COMPLETAR_DECIMAIS)) {
			try {
				XmlBeanUtil.corrigirDecimais(infNFe);
			} catch (Exception e) {
				throw new UnexpectedConversaoException(
						MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
						e.getMessage(), e);
			}
		}

	}

	/**
	 * Uniformiza as placas do veiculo de transporte e dos reboques.
	 * 
	 * @param nfe
	 */
	private static void tratarCamposDiversosNfe(TNFe nfe) {
		Transp transp = nfe.getInfNFe().getTransp();
		if (transp != null) {

			if (transp.isSetVeicTransp()) {
				transp.getVeicTransp().setPlaca(
						trataPlaca(transp.getVeicTransp().getPlaca()));
			}

			for (TVeiculo veic : transp.getReboqueArray()) {
				veic.setPlaca(trataPlaca(veic.getPlaca()));
			}
		}
	}

	/**
	 * Remove hifen, espaco em branco e garante uppercase.
	 */
	protected static String trataPlaca(String placa) {
		// Removes every run of spaces and hyphens, then upper-cases. For example, "abc-1234" and
		// "abc 12-34" both become "ABC1234".
		return placa.replaceAll("[ \\-]+", "").toUpperCase();
	}

	/**
	 * Este metodo: 
	 * <ol>
	 * <li>verifica o cnf, digito verificador e tpemis;
	 * <li>se estiverem faltando (null) sao definidos, e/ou; 
	 * <li>verifica se o digito verificador da chave de acesso estah correto;
	 * 
	 * @param infNFe
	 * @throws ConversaoException
	 */
	protected void definirCodigoNumerico(br.inf.portalfiscal.nfe2_00.TNFe.InfNFe infNFe)
			throws ConversaoException {
		Ide ide = infNFe.getIde();
		String cnfOrig = ide.getCNF();
		if (cnfOrig == null) {
			// A missing cNF is filled with eight zeros. A supplied value longer than 8 characters
			// is rejected.
			ide.setCNF("00000000");
		} else {
			if (cnfOrig.length() > 8) {
				throw new ConversaoException(
						MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
						"cNF informado tem 9 digitos mas na versao 2.0 deve ter somente 8.");
			}
		}

		// definindo cdv e tpEmis se nao informado
		String cdvOrig = ide.getCDV();
		if (cdvOrig == null) {
			// A placeholder cDV of 0 is set so the access key can be assembled below. It is always
			// overwritten with the computed digit at the end of this method.
			ide.setCDV(String.valueOf(0));
		}

		TpEmis.Enum tpEmisOrig = ide.getTpEmis();
		if (tpEmisOrig == null) {
			ide.setTpEmis(TpEmis.Enum.forString(TIPO_EMISSAO.SEFAZ_NORMAL
					.getValueString()));
		}

		// The digit is computed over the key that contains the placeholder or the supplied cDV,
		// together with the defaulted cNF and tpEmis.
		String dv = ChaveAcesso.calculaDigitoVerificador(ChaveAcessoUtil
				.montarChaveAcesso(infNFe));
		// Digito verificador nao confere
		if (cdvOrig != null && !dv.equals(cdvOrig)) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
					String.format(
							"Digito verificador da chave de acesso "
									+ "especificado no arquivo '%s' nao "
									+ "corresponde ao correto: '%s'. "
									+ "Nao informe o digito verificador "
									+ "para que o sistema calcule "
									+ "automaticamente.", cdvOrig, dv));
		}
		ide.setCDV(dv);
	}

	/**
	 * Gera o conteudo customizado com os e-mails informados em obsCont e em
	 * dest/email.
	 * 
	 * @param envi
	 * @param ecustom
	 */
	private void updateContCustomWithEmails2_00(EnviNFeDocument envi,
			EConteudoCustomizado ecustom) {

		InfNFe infNfe = envi.getEnviNFe().getNFeArray(0).getInfNFe();
		Dest dest = infNfe.getDest();
		List<String> listaEmails = new ArrayList<String>();
		StringBuilder xmlCustom = new StringBuilder();

		if (infNfe.isSetInfAdic()
				&& infNfe.getInfAdic().getObsContArray() != null
				&& infNfe.getInfAdic().getObsContArray().length > 0) {
			for (ObsCont obsCont : infNfe.getInfAdic().getObsContArray()) {
				if (obsCont.getXCampo().equalsIgnoreCase("emailDest")
						|| obsCont.getXCampo().equalsIgnoreCase(
								"emailTransportador")) {
					String[] emailsCopia = obsCont.getXTexto().split(",");
					for (String email : emailsCopia) {
						listaEmails.add(email.trim());
					}
				}
			}
			if (listaEmails.size() > 0 && !listaEmails.isEmpty()) {
				log.debug("extriando de obsCont e-mails informados pelo ERP");
			}
		}

		// Here the dest/email address is appended after the obsCont addresses.
		if (dest.getEmail() != null) {
			String emailDest = dest.getEmail();
			listaEmails.add(emailDest.trim());
		}

		if (listaEmails.size() > 0 && !listaEmails.isEmpty()) {
			String contCustom = null;
			xmlCustom.append("<conteudoCustomizado>")
					.append("<emailCopia xmlns=\"http://www.zenmeren.com.br/nfe\">")
					.append("<listaEmails>")
					.append(Texto.merge(listaEmails, ",", true))
					.append("</listaEmails>").append("<enviarDanfe/>")
					.append("</emailCopia>").append("</conteudoCustomizado>");
			// The e-mail block is merged into any custom content already present rather than
			// replacing it. ecustom is left untouched when no e-mail was found.
			contCustom = ConversorUtil.getInstance()
					.mergeConteudoCustomizado(
							ecustom.getXmlConteudoCustomizado(),
							xmlCustom.toString());
			ecustom.setXmlConteudoCustomizado(contCustom);
		}
	}
	
	protected void tratarDestinatarioHomologacao(EnviNFeDocument envi) {
		TNFe nfe = envi.getEnviNFe().getNFeArray(0);
		InfNFe inf = nfe.getInfNFe();
		
		TAmb.Enum tpAmb = inf.getIde().getTpAmb();
		TIPO_AMBIENTE ambNota = null;
		
		// The application environment is always looked up for the issuer CNPJ, even when the note
		// itself states tpAmb.
		TIPO_AMBIENTE ambAplicacao = getAmbienteAplicacao(new UCpfCnpj(inf.getEmit().getCNPJ()));
		

		if (tpAmb != null) {
			ambNota = TIPO_AMBIENTE.fromValue(tpAmb.toString());
		} else {
			// Without tpAmb in the note, the environment configured for the issuer decides.
			ambNota = ambAplicacao;
		}
		
		// Either source being homologation is enough for the recipient name to be replaced.
		if (ambNota.equals(TIPO_AMBIENTE.HOMOLOGACAO) || 
			ambAplicacao.equals(TIPO_AMBIENTE.HOMOLOGACAO) ) {
			Dest dest = inf.getDest();
			if (dest!=null)
			{
				dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");	
			}																		
		}				

	}
	
	/**
	 * Obtem o ambiente que a transmissor esta apontando.
	 */
	protected TIPO_AMBIENTE getAmbienteAplicacao(UCpfCnpj cnpjEmitente) {
		// The environment code read from the issuer's configuration is mapped to TIPO_AMBIENTE.
		int tpAmb = ConfigFactoryDelegate.getInstance(cnpjEmitente, true)
				.getInt(MEConfig.ME_KEYS.AMBIENTE);
		return TIPO_AMBIENTE.fromValue(tpAmb);
	}
}
