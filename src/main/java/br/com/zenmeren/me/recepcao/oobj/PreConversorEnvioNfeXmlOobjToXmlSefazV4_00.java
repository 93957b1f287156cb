/*
 * Converts an Oobj-format NF-e or NFC-e batch XML into a SEFAZ layout 4.00 EnviNFe document.
 * preConverterParaString records the contingency flag and delegates to converter4_00.
 * converter4_00 first edits the parsed Oobj bean in place: it strips envelope and ide fields,
 * cleans medicine, fuel, total, payment and product data, and extracts custom content. It then
 * serializes the bean, swaps the namespace and reparses the text against the SEFAZ schema. On the
 * SEFAZ bean it restores the saved values, fills defaults, fixes cNF and cDV and, for NFC-e, may
 * prepend approximate IBPT taxes to infCpl.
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
import br.com.zenmeren.me.recepcao.exception.DigitoVerificadorInvalidoException;
import br.com.zenmeren.me.recepcao.ibpt.Ibpt;
import br.com.zenmeren.me.recepcao.ibpt.IbptProvider;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Med;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag.Card;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag.Card.TBand;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag.Card.TpIntegra;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag.TPag;
import br.com.zenmeren.nfe.TNFe.InfNFe.Total.ICMSTot;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.TAmb;
import br.inf.portalfiscal.nfe4_00.TMod;
import br.inf.portalfiscal.nfe4_00.TNFe;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Ide.TpEmis;
import br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Ide.TpNF;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorEnvioNfeXmlOobjToXmlSefazV4_00 extends PreConversorEnvioNfeXmlOobjToXmlSefazV3_10 {

	private static final Logger LOG = Logger.getLogger(PreConversorEnvioNfeXmlOobjToXmlSefazV4_00.class);
	/**
	 * EXTIPI value that aprumarTagDeProdutos removes from each item instead of forwarding it.
	 */
	private static final String EXTIPI_ZERO = "000";
	/**
	 * Overwritten at the start of each preConverterParaString call, so it holds the value for the
	 * message most recently converted by this instance.
	 */
	protected boolean contingenciaIncrementalAcionada;

	private final MODELO_ME modelo;
	private final VERSAO_ME versao;
	
	/**
	 * Delegates with validation before conversion turned off.
	 */
	public PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(final MODELO_ME modelo) {
		this(modelo, false);
	}

	/**
	 * The superclass constructor runs before the model check, and only NFe or NFCe models get past
	 * the check. So versao becomes NFE_4_00 for NFe and NFCE_4_00 otherwise.
	 */
	public PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(final MODELO_ME modelo, final boolean fazerValidacao) {
		super(modelo);
		if (!modelo.isNfeNfce()) {
			throw new IllegalArgumentException("preconversor somente suporta versoes dos modelos NFE e NFCE");
		}
		
		this.modelo = modelo;
		if (modelo.isNfe()) {
			this.versao = VERSAO_ME.NFE_4_00;
		} else {
			this.versao = VERSAO_ME.NFCE_4_00;
		}
		
		setFazerValidacaoAntes(fazerValidacao);
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return this.versao;
	}

	@Override
	protected String preConverterParaString(final EMensagemCrua emsg, final EConteudoCustomizado ecustom)
			throws ConversaoException {

		LOG.trace(new StringBuilder("XML Oobj original:\n").append(emsg.getConteudo()).toString());

		this.contingenciaIncrementalAcionada = emsg.getMetaMensagem().isAcionadaContingenciaIncremental();

		EnviNFeDocument envi;
		try {
			// An XmlException from either parse step is wrapped in a RuntimeException, not a
			// ConversaoException, so callers catching only ConversaoException will not intercept
			// parse failures.
			envi = converter4_00(emsg.getConteudo(), ecustom);
		} catch (XmlException e) {
			throw new RuntimeException(new StringBuilder("Erro no parse do xmlbeans Oobj: ")
					.append(e.getMessage()).toString(), e);
		}

		final String xmlResultante = XmlBeanUtil.xmlText(envi);
		LOG.trace(new StringBuilder("XML SEFAZ proveniente do XML Oobj:\n").append(xmlResultante).toString());

		return xmlResultante;
	}

	private EnviNFeDocument converter4_00(final String loteOobj, final EConteudoCustomizado ecustom) throws XmlException, ConversaoException {
		LOG.debug("parseando xmlbean oobj");
		final br.com.zenmeren.nfe.EnviNFeDocument enviOobj = br.com.zenmeren.nfe.EnviNFeDocument.Factory.parse(loteOobj);
		final br.com.zenmeren.nfe.TEnviNFe tEnviOobj = enviOobj.getEnviNFe();

		// tpAmb and tpEmis are read from the Oobj envelope and then unset so they are not
		// serialized into the lote. They are reapplied to ide after the SEFAZ reparse.
		TAmb.Enum amb = null;
		if (tEnviOobj.isSetTpAmb()) { // TODO aqui tem que entrar o controle dos tipos de ambiente
										// executado em homologacao de texto/sem validade juridica e producao
			amb = TAmb.Enum.forString(tEnviOobj.getTpAmb().toString());
			tEnviOobj.unsetTpAmb();
		} 

		TpEmis.Enum tpemis = null;
		if (tEnviOobj.isSetTpEmis()) {
			tpemis = TpEmis.Enum.forString(tEnviOobj.getTpEmis().toString());
			tEnviOobj.unsetTpEmis();
		}

		if(tEnviOobj.getNFe().getInfNFe().getIde().isSetIndPag()) {
			tEnviOobj.getNFe().getInfNFe().getIde().unsetIndPag();
		}

		// verProc is saved before the Oobj bean is edited and reapplied to the SEFAZ ide only when
		// it is not blank.
		final String verProc = tEnviOobj.getNFe().getInfNFe().getIde().getVerProc();
		// These steps change the Oobj bean in place, so they must run before it is serialized
		// below, or their changes are lost.
		retirarTagsDescontinuadasMedicamentos(tEnviOobj);
		ajustarDadosDosCombustiveis(tEnviOobj);
		preenchendoTagObrigatoriaTotal(tEnviOobj.getNFe().getInfNFe().getTotal());
		aprumarTagDePagamento(tEnviOobj);
		aprumarTagDeProdutos(tEnviOobj);
		validarCListServ(tEnviOobj.getNFe().getInfNFe().getDetArray());

		LOG.debug("extraindo conteudo customizado");
		// The custom content is taken from the already-adjusted NFe together with the raw lote.
		// When ecustom already holds some, the two are merged instead of being overwritten.
		final String xmlCustom  = getConteudoCustomizado(tEnviOobj.getNFe(), loteOobj);
		if (ecustom.getXmlConteudoCustomizado() == null) {
			ecustom.setXmlConteudoCustomizado(xmlCustom);
		} else {
			ecustom.setXmlConteudoCustomizado(ConversorUtil.getInstance().mergeConteudoCustomizado(
					ecustom.getXmlConteudoCustomizado(), xmlCustom));
		}

		String loteNFE = XmlBeanUtil.xmlText(enviOobj);
		LOG.debug("substituindo namespaces");
		// The namespace swap is a plain text replace over the whole serialized lote.
		loteNFE = loteNFE.replace(PreConversorEnvioNfeXmlOobjToXmlSefazV2_00.namespaceOobj,
				PreConversorEnvioNfeXmlOobjToXmlSefazV2_00.namespaceNfe);

		loteNFE = moverNFref(loteNFE);

		LOG.debug("parseando xmlbean SEFAZ");
		// Setting the document type makes the parse produce an EnviNFeDocument under the SEFAZ
		// 4.00 schema.
		final EnviNFeDocument envi = EnviNFeDocument.Factory.parse(loteNFE, new XmlOptions().setDocumentType(EnviNFeDocument.type));
		final br.inf.portalfiscal.nfe4_00.TEnviNFe enviNFe = envi.getEnviNFe();
		enviNFe.setVersao(getVersaoME().getVersao());
		// Only the first NFe in the lote receives the adjustments that follow.
		final TNFe nfe = enviNFe.getNFeArray(0);
		final TNFe.InfNFe infNFe = nfe.getInfNFe();
		final TNFe.InfNFe.Ide ide = infNFe.getIde();

		if (amb != null) { // recuperando o ambiente presente no oobjxml
			ide.setTpAmb(amb);
		}

		if (tpemis != null) { // recuperando o tpemis presente no oobjxml
			ide.setTpEmis(tpemis);
		}

		// When ide carries no mod, 55 is set whatever this.modelo is.
		if (ide.getMod() == null) {
			ide.setMod(TMod.X_55);
		}

		if (StringUtils.isNotBlank(verProc)) {
			ide.setVerProc(verProc);
		}

		// aprumarNFE runs first because it can default tpEmis, and definirCodigoNumerico builds
		// the access key from ide fields.
		aprumarNFE(nfe);
		definirCodigoNumerico(infNFe, envi);

		KeyedConfigAmbiente config;
		try {
			// The CNPJ comes from the Oobj bean, which is still readable after reparsing. Any
			// failure in the lookup falls back to the default configuration.
			String cnpj = tEnviOobj.getNFe().getInfNFe().getEmit().getCNPJ();
			config = ConfigFactoryDelegate.getInstance(new UCpfCnpj(cnpj), true);
		} catch (Exception e) {
			LOG.warn(new StringBuilder("Erro ao obter configuracao hierarquica: ")
					.append(e.getMessage()).toString());
			config = ConfigFactoryDelegate.getInstance();
		}
		
		if (this.modelo.isNfce()) {
			if (config != null) {
				// When the key is missing, the default true means IBPT taxes are computed for
				// every NFC-e.
				if (config.getBoolean(MOTOR_KEYS.RECEPCAO_DEVE_CALCULAR_IMPOSTOS_APROXIMADOS_CONFORME_IBPT_PARA_NFCE, true)) {
					calcularIbpt4_00(infNFe);
				}
			}
		}
		
		return envi;
	}

	private void aprumarTagDeProdutos(final br.com.zenmeren.nfe.TEnviNFe tEnviOobj) {
		// StringUtils.equals is null-safe, so items without EXTIPI are left untouched; only the
		// exact value "000" is removed.
		for (final br.com.zenmeren.nfe.TNFe.InfNFe.Det det : tEnviOobj.getNFe().getInfNFe().getDetArray()) {
			if (StringUtils.equals(EXTIPI_ZERO, det.getProd().getEXTIPI())) {
				det.getProd().unsetEXTIPI();
			}
		}
	}

	private void aprumarTagDePagamento(final br.com.zenmeren.nfe.TEnviNFe tEnviOobj) {
		// All pag groups are folded into this single pag. Each detPag is copied, a legacy
		// pag-level tPag, vPag and card becomes one extra detPag, and vTroco values are added up.
		final Pag pagUnico = Pag.Factory.newInstance();
		if(tEnviOobj.getNFe().getInfNFe().getPagArray() != null && tEnviOobj.getNFe().getInfNFe().getPagArray().length != 0) {
			for (final br.com.zenmeren.nfe.TNFe.InfNFe.Pag pag : tEnviOobj.getNFe().getInfNFe().getPagArray()) {
				for(final br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag detPag : pag.getDetPagArray()){
					final br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag detPagNovo = pagUnico.addNewDetPag();
					detPagNovo.set(detPag);
				}
				if(pag.getTPag() != null) {
					final br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag detPagOut = pagUnico.addNewDetPag();
					detPagOut.setTPag(TPag.Enum.forString(pag.getTPag().toString()));
					detPagOut.setVPag(pag.getVPag());
					if(pag.isSetCard()) {
						final Card card = detPagOut.addNewCard();
						card.setTpIntegra(TpIntegra.Enum.forString(pag.getCard().getTpIntegra().toString()));
						if(StringUtils.isNotBlank(pag.getCard().getCNPJ())) {
							card.setCNPJ(pag.getCard().getCNPJ());
						}
						if(pag.getCard().getTBand() != null) {
							card.setTBand(TBand.Enum.forString(pag.getCard().getTBand().toString()));
						}
						if (StringUtils.isNotBlank(pag.getCard().getCAut())) {
							card.setCAut(pag.getCard().getCAut());
						}
					}
				}
				// Change is accumulated across groups. For example, vTroco "1.50" and then "2.00"
				// give 0.00+1.50=1.5, stored as "1.50", and then 1.50+2.00=3.5, stored as "3.50".
				// Replacing the comma keeps a dot as the decimal separator.
				if (StringUtils.isNotBlank(pag.getVTroco())) {
					final String vTroco = String.valueOf(parseVTroco(pagUnico, pag));
					pagUnico.setVTroco(Numero.formatarDecimal(vTroco, 2).replace(",", "."));
				}
			}
		} else if (this.modelo.isNfce()) {
			final DetPag detPag = pagUnico.addNewDetPag();
			detPag.setTPag(DetPag.TPag.X_99);
			detPag.setVPag(tEnviOobj.getNFe().getInfNFe().getTotal().getICMSTot().getVNF());
		}

		// The original pag array is replaced only when at least one detPag was collected.
		if (pagUnico.getDetPagArray().length > 0) {
			final br.com.zenmeren.nfe.TNFe.InfNFe.Pag[] pags = { pagUnico };
			tEnviOobj.getNFe().getInfNFe().setPagArray(pags);
		}
	}

	/**
	 * A missing accumulated vTroco counts as zero; a vTroco that is not numeric makes
	 * Double.parseDouble throw NumberFormatException.
	 */
	private double parseVTroco(final Pag pagUnico, final Pag pag) {
		return Double.parseDouble(pagUnico.getVTroco() == null ? "0.00" : pagUnico.getVTroco())
				+ Double.parseDouble(pag.getVTroco());
	}

	/**
	 * Each of the four ICMSTot fields vIPIDevol, vFCP, vFCPST and vFCPSTRet is filled with "0.00"
	 * only when absent, so values that were supplied are kept.
	 */
	private void preenchendoTagObrigatoriaTotal(final br.com.zenmeren.nfe.TNFe.InfNFe.Total total) {
		final ICMSTot icmsTot = total.getICMSTot();
		if (!icmsTot.isSetVIPIDevol()) {
			icmsTot.setVIPIDevol("0.00");
		}
		
		if (!icmsTot.isSetVFCP()) {
			icmsTot.setVFCP("0.00");
		}

		if (!icmsTot.isSetVFCPST()) {
			icmsTot.setVFCPST("0.00");
		}

		if (!icmsTot.isSetVFCPSTRet()) {
			icmsTot.setVFCPSTRet("0.00");
		}
	}

	private void ajustarDadosDosCombustiveis(final br.com.zenmeren.nfe.TEnviNFe tEnviOobj) {
		for (final br.com.zenmeren.nfe.TNFe.InfNFe.Det det : tEnviOobj.getNFe().getInfNFe().getDetArray()) {
			final Comb comb = det.getProd().getComb();
			if(comb != null) {
				// cProdANP is right-aligned to 9 characters with '0' as fill by
				// Texto.alinhaDireitaTruncado, and pMixGN is removed whenever present.
				comb.setCProdANP(Texto.alinhaDireitaTruncado(comb.getCProdANP(),9,"0"));
				if(comb.isSetPMixGN()) {
					comb.unsetPMixGN();
				}
			}
		}
	}

	/**
	 * Removes nLote, qLote, dFab and dVal from every med entry of every item; the other med fields
	 * are kept.
	 */
	private void retirarTagsDescontinuadasMedicamentos(final br.com.zenmeren.nfe.TEnviNFe tEnviOobj) {
		for (final br.com.zenmeren.nfe.TNFe.InfNFe.Det det : tEnviOobj.getNFe().getInfNFe().getDetArray()) {
			for (final Med med : det.getProd().getMedArray()) {
				if(med.isSetNLote()) {
					med.unsetNLote();
				}
				if(med.isSetQLote()) {
					med.unsetQLote();
				}
				if(med.isSetDFab()) {
					med.unsetDFab();
				}
				if(med.isSetDVal()) {
					med.unsetDVal();
				}
			}
		}
	}

	@Override
	protected void aprumarNFE(final XmlObject xmlObject) throws DigitoVerificadorInvalidoException {
		if (!(xmlObject instanceof TNFe)) {// aprumo suportado apenas para TNFe
			return;
		}
		
		final TNFe nfe = (TNFe) xmlObject;
		final TNFe.InfNFe infNFe = nfe.getInfNFe();
		nfe.getInfNFe().setVersao(this.getVersaoME().getVersao());
		final TNFe.InfNFe.Ide ide = infNFe.getIde();

		if (ide.getDhEmi() == null) {
			ide.setDhEmi(Data.formatarDataWithTimezone(new Date()));
		}

		if (ide.getTpNF() == null) {
			ide.setTpNF(TpNF.Enum.forString(TipoDocFiscal.SAIDA.getValue()));
		}

		if (ide.getTpEmis() == null) {
			ide.setTpEmis(TpEmis.Enum.forString(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString()));
		}
	}
	
	/**
	 * Returns without changes unless it receives an InfNFe. cNF and tpEmis are settled before the
	 * check digit is computed, because both are part of the access key.
	 */
	protected void definirCodigoNumerico(final XmlObject xmlObject, final EnviNFeDocument envi) throws DigitoVerificadorInvalidoException {
		if(!(xmlObject instanceof TNFe.InfNFe)) {
			return;
		}
		final TNFe.InfNFe infNfe = (TNFe.InfNFe) xmlObject;
		final TNFe.InfNFe.Ide ide = infNfe.getIde();
		
		final String cnfOrig = ide.getCNF();
		if (cnfOrig == null) {
			ide.setCNF(gerarCodigoNumerico(infNfe));

		} else if (cnfOrig.length() > 8) {
			LOG.warn("cNF informado tem 9 digitos mas na versao 3.0 deve ter somente 8. Descartarei o primeiro digito.");
			ide.setCNF(cnfOrig.substring(cnfOrig.length() - 8));
		}
		
		String cdvOrig = ide.getCDV();
		// A generated cNF cannot match a cDV supplied by the sender, so validation is skipped when
		// either value was absent.
		if (cdvOrig == null || cnfOrig == null) {
			ide.setCDV(String.valueOf(0));
			cdvOrig = null;// impede o caminho de validação
		}
		
		final TpEmis.Enum tpEmisOrig = ide.getTpEmis();
		if (tpEmisOrig == null) {
			ide.setTpEmis(TpEmis.Enum.forString(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString()));
		}

		// When the sender gave both cNF and cDV and the computed digit differs, the conversion
		// stops with a DigitoVerificadorInvalidoException; otherwise the computed digit is stored.
		final String cdvCalculado = ChaveAcesso.calculaDigitoVerificador(ChaveAcessoUtil.montarChaveAcesso(infNfe));
		if (cdvOrig != null) { // se possui
			if (!cdvCalculado.equals(cdvOrig)) {// mais não confere com o informado, lanco um erro
				throw new DigitoVerificadorInvalidoException(MensagemBuilder.mensagemRejeicaoDigitoVerificadorInvalidoOobj(cdvOrig, cdvCalculado));
			}
		}
		ide.setCDV(cdvCalculado);
	}
	
	@Override
	protected String gerarCodigoNumerico(final XmlObject xmlObject) {
		// The code is derived from the partial access key and this converter's version. Any other
		// object type yields null.
		if (xmlObject instanceof TNFe.InfNFe) {
			TNFe.InfNFe infNfe = (TNFe.InfNFe) xmlObject;
			return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcessoParcial(infNfe), this.getVersaoME()).gerarCodigoNumericoHash();
		}
		return null;
	}
	
	/**
	 * Calcula os impostos aproximados de todos os itens da NF, conforme determinado pelo IBPT.
	 * As informações serão adicionadas a propriedade InfAdic/InfCpl da nota fiscal.
	 */
	protected void calcularIbpt4_00(final TNFe.InfNFe infNFe) {
		
		final IbptProvider provider = IbptProvider.getInstance();
		
		// Running sums of each rate multiplied by vProd; for example, a federal rate of 0.1 on an
		// item with vProd 50.00 adds 5.00.
		double federal = 0d;
		double estadual = 0d;
		double municipal = 0d;
		
		for (final TNFe.InfNFe.Det det : infNFe.getDetArray()) {
			
			final TNFe.InfNFe.Det.Prod.IndTot.Enum indTot = det.getProd().getIndTot();
			final double vProd = Double.parseDouble(det.getProd().getVProd());
			final String ncm = det.getProd().getNCM();
			
			if (TNFe.InfNFe.Det.Prod.IndTot.X_0 != indTot) { //se item não compõe total NFe pula 
				if (!"00".equals(ncm)) { //se serviço não entra
					// The UF is taken from ide cUF for each item, and the NCM and UF together
					// select the rates from the provider.
					final UF uf = UF.fromCodigo(infNFe.getIde().getCUF());
					final Ibpt ibpt = provider.getIbpt(ncm, uf);
					federal += ibpt.getFederal() * vProd;
					estadual += ibpt.getEstadual() * vProd;
					municipal += ibpt.getMunicipal() * vProd;
				}
			}
		}
		
		//o conteudo a ser adicionado ao infAdic
		final StringBuilder ibpt = new StringBuilder();
		// The pt-BR symbols make the decimal separator a comma and the pattern has no grouping, so
		// 1234.5 prints as "1234,50".
		final DecimalFormat formatoDois = new DecimalFormat("##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
		formatoDois.setMinimumFractionDigits(2);
		ibpt.append("R$").append(formatoDois.format(federal)).append(" Fed. ");
		ibpt.append("R$").append(formatoDois.format(estadual)).append(" Est. ");
		// "\\n" in Java source is a backslash followed by n, so these are literal characters in
		// infCpl, not line breaks.
		ibpt.append("R$").append(formatoDois.format(municipal)).append(" Mun.\\n");
		ibpt.append("Fonte: IBPT/FECOMERCIO \\n\\n");
		
		// The IBPT text is placed before any existing infCpl. When infAdic is missing it is
		// created, so infCpl always ends up set.
		if (infNFe.getInfAdic() != null) {
			//se tem conteudo anterior ela ja o tera, deve entao ser adicionado ao final.
			if (StringUtils.isNotEmpty(infNFe.getInfAdic().getInfCpl())) {
				ibpt.append(infNFe.getInfAdic().getInfCpl());
			}
		} else {
			infNFe.addNewInfAdic();
		}
		
		infNFe.getInfAdic().setInfCpl(ibpt.toString());
	}
}
