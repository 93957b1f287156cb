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
import br.inf.portalfiscal.nfe3_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_00.TAmb;
import br.inf.portalfiscal.nfe3_00.TEnviNFe;
import br.inf.portalfiscal.nfe3_00.TMod;
import br.inf.portalfiscal.nfe3_00.TNFe;
import br.inf.portalfiscal.nfe3_00.TNFe.InfNFe;
import br.inf.portalfiscal.nfe3_00.TNFe.InfNFe.Dest;
import br.inf.portalfiscal.nfe3_00.TNFe.InfNFe.Ide;
import br.inf.portalfiscal.nfe3_00.TNFe.InfNFe.Ide.TpEmis;
import br.inf.portalfiscal.nfe3_00.TNFe.InfNFe.InfAdic.ObsCont;
import br.inf.portalfiscal.nfe3_00.TNFe.InfNFe.Transp;
import br.inf.portalfiscal.nfe3_00.TProcEmi;
import br.inf.portalfiscal.nfe3_00.TVeiculo;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Pré-Conversor para NFe Layout 3.00.
 * 
 * O Pré-Conversor normaliza o XML de envio e gera o conteúdo customizado com
 * os e-mails informados na NF-e.
 */
public class PreConversorEnvioNfeXmlSefazNormalizerV3_00 extends
		PreConversorEnvioNfeXmlSefazNormalizerV2_00 {

	private static final Logger log = Logger
			.getLogger(PreConversorEnvioNfeXmlSefazNormalizerV3_00.class);
	/**
	 * Fixed in the constructor from the model, so NFC-e and NF-e normalize with different layout
	 * version values.
	 */
	private final VERSAO_ME versao;

	public PreConversorEnvioNfeXmlSefazNormalizerV3_00(MODELO_ME modelo) {
		// Only NF-e and NFC-e models are accepted. Any other model fails at construction.
		if (modelo.isNfeNfce() == false) {
			throw new IllegalArgumentException(
					"preconversor somente suporta versoes dos modelos NFE e NFCE");
		}
		if (modelo.isNfce()) {
			this.versao = VERSAO_ME.NFCE_3_00;
		}else {
			this.versao = VERSAO_ME.NFE_3_00;
		}
	}

	/**
	 * {@inheritDoc} Consiste em:
	 * <ol>
	 * <li>Fazer o parse do xml origem;</li>
	 * <li>Aprumar indSinc, mod, indFinal, indPres, procEmi, tpEmis, cDV, cNF e o Id;</li>
	 * <li>Resolver o conteúdo customizado que nasce no Message Exchange;</li>
	 * <li>Alterar o destinatario em ambiente de homologacao;</li>
	 * <li>Remover acentuação e caracteres não-ascii;</li>
	 * </ol>
	 */
	@Override
	protected String preConverterParaString(EMensagemCrua emsg,
			EConteudoCustomizado ecustom) throws ConversaoException {
		log.trace("XML SEFAZ original:\n" + emsg.getConteudo());

		// parse
		// -------------------------------
		EnviNFeDocument envi;
		try {
			envi = EnviNFeDocument.Factory.parse(emsg.getConteudo(),
					new XmlOptions().setDocumentType(EnviNFeDocument.type));
		} catch (XmlException e) {
			throw new ConversaoException(
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
					"Erro no parse do xmlbeans SEFAZ: " + e.getMessage(), e);
		}

		// tratamentos de NFE
		// -------------------------------
		this.aprumarNFE(envi);

		// tratamentos de cont. customizado
		// -------------------------------
		this.updateContCustomWithEmails3_00(envi, ecustom);

		// alterando destinatario para mensagem de nota de homologacao.
		this.tratarDestinatarioHomologacao(envi);
		
		// tratamento de acentuação e caracteres não-ascii
		// -------------------------------
		String xmlString = XmlBeanUtil.xmlText(envi);
		// Accents are stripped after serialization, so this also covers text set during
		// normalization, such as the homologation recipient name.
		xmlString = Texto.removeAcentuacaoAscii(xmlString);
		log.trace("XML SEFAZ normalizado:\n" + xmlString);
		return xmlString;		
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return this.versao;
	}

	public void aprumarNFE(EnviNFeDocument envi) throws ConversaoException {

		TEnviNFe enviNFe = envi.getEnviNFe();
		// indSinc defaults to 1 when absent. A value sent by the caller is kept.
		if (enviNFe.getIndSinc() == null) {
			enviNFe.setIndSinc(TEnviNFe.IndSinc.X_1);
		}

		TNFe nfe = enviNFe.getNFeArray(0);

		TNFe.InfNFe infNFe = nfe.getInfNFe();
		// The layout version written here is the one chosen in the constructor, so it differs for
		// NFC-e and NF-e.
		nfe.getInfNFe().setVersao(getVersaoME().getVersao());

		Ide ide = infNFe.getIde();
		if (ide.getMod() == null) {
			// mod defaults to the model this instance was built for when absent.
			ide.setMod(this.versao == VERSAO_ME.NFCE_3_00 ? TMod.X_65 : TMod.X_55);
		}

		if ( ide.getIndFinal() == null ) {
			// indFinal and indPres are defaulted to 0 only when missing, so values sent by the
			// caller are preserved.
			ide.setIndFinal(Ide.IndFinal.X_0);
		}

		if ( ide.getIndPres() == null ) {
			ide.setIndPres(Ide.IndPres.X_0);
		}

		ide.setProcEmi(TProcEmi.Enum.forString(CtesNFE.ProcEmissao.APLIC_CONTRIBUINTE
				.getValue()));

		// This must precede the Id, because the access key depends on the cNF, cDV and tpEmis
		// defined here.
		definirCodigoNumerico(infNFe);

		// coloca o ID da NFe
		String chNFe = ChaveAcessoUtil.montarChaveAcesso(nfe);
		infNFe.setId("NFe" + chNFe);

		// This calls the 3.00 version of the plate normalization declared in this class.
		tratarCamposDiversosNfe(nfe);

		KeyedConfigAmbiente config = obtemConfiguracao(envi.getEnviNFe()
				.getNFeArray(0).getInfNFe().getEmit().getCNPJ());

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

		// Only plates are rewritten. Other vehicle fields pass through unchanged.
		if (transp.isSetVeicTransp()) {
			transp.getVeicTransp().setPlaca(
					trataPlaca(transp.getVeicTransp().getPlaca()));
		}

		for (TVeiculo veic : transp.getReboqueArray()) {
			veic.setPlaca(trataPlaca(veic.getPlaca()));
		}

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
	protected void definirCodigoNumerico(br.inf.portalfiscal.nfe3_00.TNFe.InfNFe infNFe)
			throws ConversaoException {
		Ide ide = infNFe.getIde();
		String cnfOrig = ide.getCNF();
		if (cnfOrig == null) {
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
			ide.setCDV(String.valueOf(0));
		}

		TpEmis.Enum tpEmisOrig = ide.getTpEmis();
		if (tpEmisOrig == null) {
			ide.setTpEmis(TpEmis.Enum.forString(TIPO_EMISSAO.SEFAZ_NORMAL
					.getValueString()));
		}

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
	 * Gera o conteudo customizado com os e-mails informados em dest/email e
	 * em obsCont.
	 * 
	 * @param envi
	 * @param ecustom
	 */
	private void updateContCustomWithEmails3_00(EnviNFeDocument envi,
			EConteudoCustomizado ecustom) {

		InfNFe infNfe = envi.getEnviNFe().getNFeArray(0).getInfNFe();
		List<String> listaEmails = new ArrayList<String>();
		StringBuilder xmlCustom = new StringBuilder();

		// obtendo da tag dest/email
		Dest dest = infNfe.getDest();
		// Here dest/email comes first in the list, ahead of the obsCont addresses, and a missing
		// dest is tolerated.
		if (dest != null && dest.getEmail() != null) {
			String emailDest = dest.getEmail();
			listaEmails.add(emailDest.trim());
		}
		

		// Obtendo da tag obsCont
		if (infNfe.isSetInfAdic()
				&& infNfe.getInfAdic().getObsContArray() != null
				&& infNfe.getInfAdic().getObsContArray().length > 0) {
			for (ObsCont obsCont : infNfe.getInfAdic().getObsContArray()) {
				if (obsCont.getXCampo().equalsIgnoreCase("emailDest")
						|| obsCont.getXCampo().equalsIgnoreCase(
								"emailTransportador")) {
					// Each comma-separated piece is trimmed and kept, in the order it appears.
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

		// criando o xml com lista de emails
		if (listaEmails.size() > 0 && !listaEmails.isEmpty()) {
			String contCustom = null;
			xmlCustom.append("<conteudoCustomizado>")
					.append("<emailCopia xmlns=\"http://www.zenmeren.com.br/nfe\">")
					.append("<listaEmails>")
					.append(Texto.merge(listaEmails, ",", true))
					.append("</listaEmails>").append("<enviarDanfe/>")
					.append("</emailCopia>").append("</conteudoCustomizado>");
			// The result is merged with any existing custom content. Nothing is written when the
			// list is empty.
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
		
		// Without a dest element there is nothing to rename, so the environment configuration is
		// not consulted at all.
		if (inf.getDest() != null )
		{
				TAmb.Enum tpAmb = inf.getIde().getTpAmb();
				TIPO_AMBIENTE ambNota = null;
				TIPO_AMBIENTE ambAplicacao = getAmbienteAplicacao(new UCpfCnpj(inf.getEmit().getCNPJ()));

				if (tpAmb != null) {
					ambNota = TIPO_AMBIENTE.fromValue(tpAmb.toString());
				} else {
					ambNota = ambAplicacao;
				}
				
				// Homologation in either the note or the application configuration triggers the
				// rename.
				if (ambNota.equals(TIPO_AMBIENTE.HOMOLOGACAO) || 
					ambAplicacao.equals(TIPO_AMBIENTE.HOMOLOGACAO) ) {
					Dest dest = inf.getDest();
					dest.setXNome("NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");																														
				}				
		}

	}
}
