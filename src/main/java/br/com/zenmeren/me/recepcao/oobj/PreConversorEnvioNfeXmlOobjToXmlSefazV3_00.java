/*
 * Converts an Oobj-format NF-e or NFC-e submission batch into a SEFAZ layout 3.00 enviNFe
 * document, and separately maps a SEFAZ receipt-query response into the internal return entity.
 * preConverterParaString drives the flow through converter3_00. That method parses the Oobj XML,
 * moves batch-level tpAmb and tpEmis aside, and strips the Oobj-only email-copy and boleto data
 * into custom content. It then swaps namespaces, re-parses the text as SEFAZ, and fills defaults
 * and the access-key fields on the first NFe. The version fixed in the constructor supplies the
 * schema version, the default model and the key version. The static converterRetornoNFe is
 * independent of instance state.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TipoDocFiscal;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.entidade.xml.EProtNFe;
import br.com.zenmeren.nfe.entidade.xml.ERetConsReciNFe;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;
import br.inf.portalfiscal.nfe3_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_00.TAmb;
import br.inf.portalfiscal.nfe3_00.TMod;
import br.inf.portalfiscal.nfe3_00.TNFe;
import br.inf.portalfiscal.nfe3_00.TProtNFe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorEnvioNfeXmlOobjToXmlSefazV3_00 extends PreConversorEnvioNfeXmlOobjToXmlSefazV2_00 {

	private static Logger log = Logger.getLogger(PreConversorEnvioNfeXmlOobjToXmlSefazV3_00.class);

	/**
	 * Fixed at construction: NFE_3_00 for an NF-e model, NFCE_3_00 otherwise; it feeds the versao
	 * attributes, the default mod and ChaveAcesso.
	 */
	private final VERSAO_ME versao;

	/**
	 * @param modelo modelo que deve ser NFE ou NFCE
	 */
	public PreConversorEnvioNfeXmlOobjToXmlSefazV3_00(MODELO_ME modelo) {
		// Other models are rejected first, so versao can only hold one of the two 3.00 values.
		if (!modelo.isNfeNfce()) {
			throw new IllegalArgumentException("preconversor somente suporta versoes dos modelos NFE e NFCE");
		}

		if (modelo.isNfe()) {
			versao = VERSAO_ME.NFE_3_00;
		} else {
			versao = VERSAO_ME.NFCE_3_00;
		}

		setFazerValidacaoAntes(true);
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return versao;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom)
			throws ConversaoException {

		log.trace(new StringBuilder("XML Oobj original:\n").append(emsg.getConteudo()).toString());

		/*
		 * Converter XML
		 */
		EnviNFeDocument envi;
		try {

			// XmlException from either the Oobj or the SEFAZ parse becomes an unchecked
			// RuntimeException; ConversaoException from email validation propagates unchanged.
			envi = converter3_00(emsg.getConteudo(), ecustom);

		} catch (XmlException e) {
			throw new RuntimeException(new StringBuilder("Erro no parse do xmlbeans Oobj: ").append(e.getMessage()).toString(), e);
		}

		final String xmlResultante = XmlBeanUtil.xmlText(envi);
		log.trace(new StringBuilder("XML SEFAZ proveniente do XML Oobj:\n").append(xmlResultante).toString());
		return xmlResultante;
	}

	private EnviNFeDocument converter3_00(String loteOobj, EConteudoCustomizado ecustom) throws XmlException, ConversaoException {

		/*
		 * *** Tratamento do XMLBean para remover, alternar namespace etc. Após esse tratamento podemos usar o conversor
		 * e validador...
		 */
		log.debug("parseando xmlbean oobj");
		// The Oobj bean types still carry tpAmb, tpEmis, indSinc, emailCopia and boletos, which
		// are moved or removed before the text is re-read under the SEFAZ schema.
		br.com.zenmeren.nfe.EnviNFeDocument enviOobj = br.com.zenmeren.nfe.EnviNFeDocument.Factory.parse(loteOobj);

		/* Atribuir valores para os elementos 'amb' e 'tpEmis' */
		final TEnviNFe tEnviOobj = enviOobj.getEnviNFe();
		// tpAmb and tpEmis sit at batch level in Oobj; their codes are kept and the elements
		// unset, then reapplied to ide of the first NFe after the SEFAZ parse.
		TAmb.Enum amb = null;
		if (tEnviOobj.isSetTpAmb()) {
			amb = TAmb.Enum.forString(tEnviOobj.getTpAmb().toString());
			tEnviOobj.unsetTpAmb();
		}
		TNFe.InfNFe.Ide.TpEmis.Enum tpemis = null;
		if (tEnviOobj.isSetTpEmis()) {
			tpemis = TNFe.InfNFe.Ide.TpEmis.Enum.forString(tEnviOobj.getTpEmis().toString());
			tEnviOobj.unsetTpEmis();
		}
		// A missing indSinc defaults to 1, which the NF-e standard defines as synchronous
		// processing.
		if (!tEnviOobj.isSetIndSinc()) {
			tEnviOobj.setIndSinc(TEnviNFe.IndSinc.X_1);
		}

		log.debug("extraindo conteudo customizado");
		// getConteudoCustomizado also unsets emailCopia and boletos on the beans, so it must run
		// before the text is serialized below, or those elements would reach SEFAZ.
		String xmlCustom = getConteudoCustomizado(tEnviOobj.getNFe(), loteOobj);
		if (ecustom.getXmlConteudoCustomizado() == null) {
			ecustom.setXmlConteudoCustomizado(xmlCustom);
		} else {
			ecustom.setXmlConteudoCustomizado(
					ConversorUtil.getInstance().mergeConteudoCustomizado(ecustom.getXmlConteudoCustomizado(), xmlCustom));
		}

		String loteNFE = XmlBeanUtil.xmlText(enviOobj);

		/* trocar namespaces do oobj para o da Sefaz */
		log.debug("substituindo namespaces");
		// Plain text replacement over the whole serialized batch, using the inherited namespace
		// strings.
		loteNFE = loteNFE.replace(namespaceOobj, namespaceNfe);

		/*
		 * Aqui começa o conversor
		 */
		log.debug("parseando xmlbean SEFAZ");
		// setDocumentType forces the text to be read as an enviNFe document.
		EnviNFeDocument envi = EnviNFeDocument.Factory.parse(loteNFE, new XmlOptions().setDocumentType(EnviNFeDocument.type));

		/* força a versao do namespace x.xx do schema */
		envi.getEnviNFe().setVersao(getVersaoME().getVersao());

		/*
		 * Atribui os valores de 'amb' e 'tpEmis' vindos do lote Oobj e o modelo padrao
		 */
		TNFe.InfNFe.Ide ide = envi.getEnviNFe().getNFeArray(0).getInfNFe().getIde();
		if (amb != null) {
			ide.setTpAmb(amb);
		}
		if (tpemis != null) {
			ide.setTpEmis(tpemis);
		}
		// The default model follows the model this converter was built for.
		if (ide.getMod() == null) {
			ide.setMod(versao == VERSAO_ME.NFCE_3_00 ? TMod.X_65 : TMod.X_55); // 65 = NFCE, 55 = NFE
		}

		// Runs after tpEmis is applied, because definirCodigoNumerico only defaults tpEmis when it
		// is still null and then builds the key.
		aprumarNFE(envi.getEnviNFe().getNFeArray(0));

		return envi;
	}

	/**
	 * Parses a SEFAZ retConsReciNFe text into ERetConsReciNFe with the caller's batch id. The
	 * serie and number passed in are copied onto every protocol. A non-numeric cStat or cUF throws
	 * NumberFormatException, and an empty protNFe array yields an empty list.
	 */
	public static ERetConsReciNFe converterRetornoNFe(String loteNFE, long idLote, String serie, String numrDocFiscal)
			throws XmlException {
		RetConsReciNFeDocument retConsReciNFe;

		XmlOptions xmlOpts = new XmlOptions();
		xmlOpts.setDocumentType(RetConsReciNFeDocument.type);
		retConsReciNFe = RetConsReciNFeDocument.Factory.parse(loteNFE, xmlOpts);
		xmlOpts = null;

		final ERetConsReciNFe eRetConsReciNFe = new ERetConsReciNFe();
		eRetConsReciNFe.setIdLote(idLote);

		/*
		 * A resposta eh sempre da sefaz
		 */
		eRetConsReciNFe.setContigencia(ERetConsReciNFe.ORIGEM_RESPOSTA.SEFAZ.getCodigoString());

		eRetConsReciNFe.setCStat(Integer.parseInt(retConsReciNFe.getRetConsReciNFe().getCStat()));
		eRetConsReciNFe.setCUf(Integer.parseInt(retConsReciNFe.getRetConsReciNFe().getCUF().toString()));
		eRetConsReciNFe.setXMotivo(retConsReciNFe.getRetConsReciNFe().getXMotivo());

		final TProtNFe[] protNFeArray = retConsReciNFe.getRetConsReciNFe().getProtNFeArray();
		EProtNFe eProt = null;
		List<EProtNFe> listaProt = new ArrayList<EProtNFe>();
		for (TProtNFe protNFe : protNFeArray) {
			eProt = new EProtNFe();

			eProt.getInfProt().setChNFe(protNFe.getInfProt().getChNFe());
			// dhRecbto is parsed to a Date and reformatted in the return-XML format.
			eProt.getInfProt().setDhRecbto(Data.formatarDataXmlRetorno(Data.asDate(protNFe.getInfProt().getDhRecbto())));
			eProt.getInfProt().setCStat(Integer.parseInt(protNFe.getInfProt().getCStat()));
			eProt.getInfProt().setXMotivo(protNFe.getInfProt().getXMotivo());
			eProt.getInfProt().setSerie(serie);
			eProt.getInfProt().setNNF(numrDocFiscal);

			// A missing nProt is stored as an empty string rather than null.
			eProt.getInfProt().setNProt(protNFe.getInfProt().getNProt() != null ? protNFe.getInfProt().getNProt() : "");

			listaProt.add(eProt);
		}
		eRetConsReciNFe.setArrayProtNFe(listaProt);

		return eRetConsReciNFe;
	}

	/**
	 * Normalizes one NFe: it forces infNFe versao, defaults dhEmi to now with timezone and tpNF to
	 * outgoing, then settles cNF and cDV and drops zero optional item amounts.
	 */
	private void aprumarNFE(final TNFe nfe) throws XmlException {

		final TNFe.InfNFe infNFe = nfe.getInfNFe();

		nfe.getInfNFe().setVersao(getVersaoME().getVersao());

		TNFe.InfNFe.Ide ide = infNFe.getIde();

		if (ide.getDhEmi() == null) {
			ide.setDhEmi(Data.formatarDataWithTimezone(new Date()));
		}

		/** sem tipo informado, a NF eh de saida */
		if (ide.getTpNF() == null) {
			ide.setTpNF(TNFe.InfNFe.Ide.TpNF.Enum.forString(TipoDocFiscal.SAIDA.getValue()));
		}

		// Runs after the dhEmi and tpNF defaults, so the key is built from the final ide values.
		definirCodigoNumerico(infNFe);

		/** remover opcionais do 3.X */
		removerCamposOpcionaisZerados(nfe);
	}

	/**
	 * Builds the partial key without the check digit and derives cNF from its hash through
	 * ChaveAcesso with this converter's version.
	 */
	private String gerarCodigoNumerico(final TNFe.InfNFe infNFe) {

		// Monta a chave, AGORA SEM O DV
		String chavePeloDetalhado = ChaveAcessoUtil.montarChaveAcessoParcial(infNFe);

		return new ChaveAcesso(chavePeloDetalhado, getVersaoME()).gerarCodigoNumericoHash();
	}

	/**
	 * A null cNF is generated; a longer one keeps only its last 8 characters, e.g. "123456789"
	 * becomes "23456789". A given cDV is checked only when cNF was also given. tpEmis defaults to
	 * normal before the full key is assembled and its check digit computed.
	 */
	protected void definirCodigoNumerico(final TNFe.InfNFe infNFe) throws XmlException {

		TNFe.InfNFe.Ide ide = infNFe.getIde();

		String cnfOrig = ide.getCNF();
		if (cnfOrig == null) {
			ide.setCNF(gerarCodigoNumerico(infNFe));
		} else if (cnfOrig.length() > 8) {
			log.warn("cNF informado tem 9 digitos mas na versao 3.0 deve ter somente 8. Descartarei o primeiro digito.");
			ide.setCNF(cnfOrig.substring(cnfOrig.length() - 8));
		}

		/*
		 * Sem cDV ou sem cNF informado, o DV eh calculado pelo sistema
		 */
		String cdvOrig = ide.getCDV();
		if (cdvOrig == null || cnfOrig == null) {
			// When cDV is missing or cNF was generated, a provisional 0 is written and cdvOrig
			// cleared, so the comparison below is skipped and the computed digit is stored.
			ide.setCDV(String.valueOf(0));
			cdvOrig = null;
		}

		TNFe.InfNFe.Ide.TpEmis.Enum tpEmisOrig = ide.getTpEmis();
		if (tpEmisOrig == null) {
			ide.setTpEmis(TNFe.InfNFe.Ide.TpEmis.Enum.forString(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString()));
		}

		String dv = ChaveAcesso.calculaDigitoVerificador(ChaveAcessoUtil.montarChaveAcesso(infNFe));

		/*
		 * Se informou o DV, deve ser o DV correto.
		 */
		if (cdvOrig != null) {
			// A supplied digit that differs from the computed one aborts conversion with an
			// XmlException naming both values.
			if (!dv.equals(cdvOrig)) {
				throw new XmlException(
						String.format("Dígito verificador da chave de acesso especificado no arquivo '%s' nao corresponde ao correto: '%s'. Não informe o dígito verificador para que o sistema calcule automaticamente.",
								cdvOrig, dv));
			}
		}

		ide.setCDV(dv);

	}

	/**
	 * In each det, vFrete, vSeg, vDesc and vOutro are removed when present and numerically zero,
	 * e.g. "0.00"; a non-zero value is set again unchanged. A non-numeric value throws
	 * NumberFormatException.
	 */
	private static void removerCamposOpcionaisZerados(TNFe nfe) {
		TNFe.InfNFe.Det det = null;
		for (int i = 0; i < nfe.getInfNFe().getDetArray().length; i++) {
			det = nfe.getInfNFe().getDetArray(i);

			TNFe.InfNFe.Det.Prod prod = det.getProd();

			if (prod.isSetVFrete()) {
				if (Double.valueOf(prod.getVFrete()).doubleValue() == 0.0d) {
					prod.unsetVFrete();
				} else {
					prod.setVFrete(prod.getVFrete());
				}
			}

			if (prod.isSetVSeg()) {
				if (Double.valueOf(prod.getVSeg()).doubleValue() == 0.0d) {
					prod.unsetVSeg();
				} else {
					prod.setVSeg(prod.getVSeg());
				}
			}

			if (prod.isSetVDesc()) {
				if (Double.valueOf(prod.getVDesc()).doubleValue() == 0.0d) {
					prod.unsetVDesc();
				} else {
					prod.setVDesc(prod.getVDesc());
				}
			}

			if (prod.isSetVOutro()) {
				if (Double.valueOf(prod.getVOutro()).doubleValue() == 0.0d) {
					prod.unsetVOutro();
				} else {
					prod.setVOutro(prod.getVOutro());
				}
			}
		}
	}

	@Override
	protected String getConteudoCustomizado(br.com.zenmeren.nfe.TNFe tnfe, final String xmlOobjPreConvertido) throws ConversaoException {

		String conteudoCustomizado = null;
		/*
		 * EmailCopia existe somente no Oobj entao tirei do xml pra nao ir pra Sefaz
		 */
		final String strEmailCopia = extrairEmailsCopiaOobj(tnfe, xmlOobjPreConvertido);

		// boletos is copied from the raw Oobj text's first matching tag, while the bean element is
		// unset so it is not serialized for SEFAZ.
		String strBoletos = XMLParseUtil.buscarPrimeiraTag(xmlOobjPreConvertido, "boletos");
		if (tnfe.getBoletos() != null) {
			tnfe.unsetBoletos();
		}

		// The wrapper is built only when email copy or boletos exist, in that order; otherwise
		// null is returned and the caller's merge step receives null.
		if (strEmailCopia != null || strBoletos != null) {
			StringBuilder sb = new StringBuilder(256);

			sb.append("<conteudoCustomizado>").append((strEmailCopia != null ? strEmailCopia : "")).append((strBoletos != null
					? strBoletos : "")).append("</conteudoCustomizado>");

			conteudoCustomizado = sb.toString();
		}

		return conteudoCustomizado;
	}

	/**
	 * Validates the email list as comma-separated, rejecting the whole batch with a schema-failure
	 * ConversaoException if any entry fails. It then returns the emailCopia element as XML text
	 * and removes it from ide.
	 */
	private String extrairEmailsCopiaOobj(br.com.zenmeren.nfe.TNFe tnfe, final String xmlOobjPreConvertido) throws ConversaoException {
		final br.com.zenmeren.nfe.TNFe.InfNFe.Ide ide = tnfe.getInfNFe().getIde();
		String strEmailCopia = null;
		if (ide.getEmailCopia() != null) {
			TEmailCopia emailCopia = ide.getEmailCopia();

			/*
			 * Validar mesmo os emails informados
			 */
			String separadorEmail = ",";
			if (!Texto.validarListaEmails(emailCopia.getListaEmails(), separadorEmail)) {
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
						new StringBuilder(
								"Um dos emails informados na lista é inválido ou não foi utilizado o separador '")
										.append(separadorEmail).append("': ").append(emailCopia.getListaEmails()).toString());
			}

			strEmailCopia = XmlBeanUtil.tagXmlText(emailCopia);
			ide.unsetEmailCopia();
		}
		return strEmailCopia;
	}

}
