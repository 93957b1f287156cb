/*
 * Converts an Oobj-layout NF-e or NFC-e sending batch into the SEFAZ 3.10 layout, and turns a
 * SEFAZ receipt-query response into an ERetConsReciNFe. preConverterParaString drives
 * converter3_10, which works on the parsed Oobj bean first: it takes tpAmb and tpEmis off the
 * envelope, defaults indSinc from configuration, normalizes cListServ, dhEmi and card cAut, and
 * moves Oobj-only elements into the custom content. It then serializes that bean, swaps the
 * namespace, reparses the text as a SEFAZ EnviNFeDocument and puts tpAmb and tpEmis back into ide.
 * Finally aprumarNFE fills defaults, derives cNF and cDV and drops zeroed optional values, and
 * NFC-e notes may get an IBPT tax estimate in infCpl.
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
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.KeyedConfigAmbiente;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.TEmailCopia;
import br.com.zenmeren.nfe.TEnviNFe;
import br.com.zenmeren.nfe.entidade.xml.EProtNFe;
import br.com.zenmeren.nfe.entidade.xml.ERetConsReciNFe;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xmltransform.XMLParseUtil;
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_10.TAmb;
import br.inf.portalfiscal.nfe3_10.TMod;
import br.inf.portalfiscal.nfe3_10.TNFe;
import br.inf.portalfiscal.nfe3_10.TProtNFe;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Layout-3.10 preconverter built on the 2.00 one; the model passed to the constructor fixes the
 * version reported and whether the IBPT step can run.
 */
public class PreConversorEnvioNfeXmlOobjToXmlSefazV3_10 extends PreConversorEnvioNfeXmlOobjToXmlSefazV2_00 {

	private static final Logger LOG = Logger.getLogger(PreConversorEnvioNfeXmlOobjToXmlSefazV3_10.class);

	/**
	 * Set once in the constructor from the model (NFE_3_10 or NFCE_3_10); its version string is
	 * written into the versao attributes of both the envelope and infNFe.
	 */
	private final VERSAO_ME versao;
    private MODELO_ME modelo;

    /**
	 * Construtor do conversor de NFE no layout 3.10.
	 */
	public PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME modelo) {
		this(modelo, true);
	}
	/**
	 * Rejects any model that is neither NF-e nor NFC-e with IllegalArgumentException before any
	 * field is set; the single-argument constructor passes true for fazerValidacao.
	 */
	public PreConversorEnvioNfeXmlOobjToXmlSefazV3_10(MODELO_ME modelo, boolean fazerValidacao) {
		if (!modelo.isNfeNfce())
			throw new IllegalArgumentException("preconversor somente suporta versoes dos modelos NFE e NFCE");
		this.modelo = modelo;
	    if( modelo.isNfe() )
	    	versao = VERSAO_ME.NFE_3_10;
	    else
	    	versao = VERSAO_ME.NFCE_3_10;
		this.setFazerValidacaoAntes(fazerValidacao);
	}

	@Override
	public VERSAO_ME getVersaoME() {
		return versao;
	}

	@Override
	protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom) throws ConversaoException {
		LOG.trace("XML Oobj original:\n" + emsg.getConteudo());

		EnviNFeDocument envi;
		try {
			// XML parse failures come back as an unchecked RuntimeException, while business
			// rejections propagate as ConversaoException.
			envi = converter3_10(emsg.getConteudo(), ecustom);
		} catch (XmlException e) {
			throw new RuntimeException("Erro no parse do xmlbeans Oobj: " + e.getMessage(), e);
		}
		String xmlResult = XmlBeanUtil.xmlText(envi);

		// remonta o cListServ no formato com ponto antes dos dois ultimos digitos
		xmlResult = xmlResult.replaceAll("(<cListServ>)(\\d+)(\\d{2}</cListServ>)", "$1$2.$3");

		LOG.trace("XML SEFAZ proveniente do XML Oobj:\n" + xmlResult);
		return xmlResult;
	}

	/**
	 * All edits made to the Oobj bean must happen before it is serialized, since the SEFAZ
	 * document is rebuilt from that text and later changes to enviOobj would be lost.
	 */
	private EnviNFeDocument converter3_10(String loteOobj, EConteudoCustomizado ecustom) throws XmlException, ConversaoException {
		LOG.debug("parseando xmlbean oobj");
		br.com.zenmeren.nfe.EnviNFeDocument enviOobj = br.com.zenmeren.nfe.EnviNFeDocument.Factory.parse(loteOobj);

		//capturando atributos do ReqEnviNFe que nao existia na nota fiscal oobj
		TEnviNFe tEnviOobj = enviOobj.getEnviNFe();
		TAmb.Enum amb = null;
		if (tEnviOobj.isSetTpAmb()) {
			amb = TAmb.Enum.forString(tEnviOobj.getTpAmb().toString());
			// Unset so the value is absent from the serialized text parsed under the SEFAZ schema;
			// it is restored into ide after the reparse.
			tEnviOobj.unsetTpAmb();
			
		}
		TNFe.InfNFe.Ide.TpEmis.Enum tpemis = null;
		if (tEnviOobj.isSetTpEmis()) {
			tpemis = TNFe.InfNFe.Ide.TpEmis.Enum.forString(tEnviOobj.getTpEmis().toString());
			tEnviOobj.unsetTpEmis();
		}

		// Pega config pelo cnpj do emitente (hierarquica)
		KeyedConfigAmbiente config = null;
		// Any failure here, including a missing emitter CNPJ, is only logged, and the default
		// configuration is used instead.
		try {
			String cnpj = tEnviOobj.getNFe().getInfNFe().getEmit().getCNPJ();
			config = ConfigFactoryDelegate.getInstance(new UCpfCnpj(cnpj), true);
		} catch (Exception e) {
			LOG.warn("Erro ao obter configuracao hierarquica: " + e.getMessage());
			config = ConfigFactoryDelegate.getInstance();
		}

		if ( ! tEnviOobj.isSetIndSinc() ) { // isSetIndSinc() vai representar se a tag foi explicitamente definida
			// IndSinc pode ser nulo na Oobj... vamos corrigir aqui:
			tEnviOobj.setIndSinc(TEnviNFe.IndSinc.Enum.forString( 
					config.getString(MEConfig.ME_KEYS.CONVERSOR_NFE310_INDSINC_PADRAO) )  );
		}

		// Runs on the Oobj bean so that the formatted code is carried into the serialized text.
		validarCListServ(tEnviOobj.getNFe().getInfNFe().getDetArray());
		
		LOG.debug("extraindo conteudo customizado");
		String xmlCustom = getConteudoCustomizado(tEnviOobj.getNFe(), loteOobj);
		// When the custom content already holds XML, the newly extracted fragment is merged into
		// it rather than replacing it; xmlCustom may be null when nothing was extracted.
		if (ecustom.getXmlConteudoCustomizado() == null)
			ecustom.setXmlConteudoCustomizado(xmlCustom);
		else
			ecustom.setXmlConteudoCustomizado( 
					ConversorUtil.getInstance().mergeConteudoCustomizado(
							ecustom.getXmlConteudoCustomizado(), xmlCustom));
		
		normalizarTagsDataHora(tEnviOobj.getNFe().getInfNFe().getIde());

		normalizarTagCAutDoGrupoDePagamentos(tEnviOobj.getNFe().getInfNFe());

		String loteNFE = XmlBeanUtil.xmlText(enviOobj);
		
		LOG.debug("substituindo namespaces");
		// Plain text replacement of the Oobj namespace with the SEFAZ one, which lets the same
		// elements be parsed as the SEFAZ types below.
		loteNFE = loteNFE.replace(namespaceOobj, namespaceNfe);

		loteNFE = moverNFref(loteNFE);

		LOG.debug("parseando xmlbean SEFAZ");
		XmlOptions xmlOpts = new XmlOptions();
		// Forces the parse to produce an EnviNFeDocument regardless of what the root element
		// suggests.
		xmlOpts.setDocumentType(EnviNFeDocument.type);
		EnviNFeDocument envi = EnviNFeDocument.Factory.parse(loteNFE, xmlOpts);
		br.inf.portalfiscal.nfe3_10.TEnviNFe enviNFe = envi.getEnviNFe();
		enviNFe.setVersao(getVersaoME().getVersao());
		
		// retoma os atributos do ReqEnviNFe que nao existia na nota fiscal oobj
		TNFe nfe = enviNFe.getNFeArray(0);
        br.inf.portalfiscal.nfe3_10.TNFe.InfNFe infNFe = nfe.getInfNFe();
		br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Ide ide = infNFe.getIde();
		if (amb != null) {
			ide.setTpAmb(amb);
		}
		if (tpemis != null) {
			ide.setTpEmis(tpemis);
		}
		// A note without a model code is assumed to be model 55.
		if (ide.getMod() == null) {
			ide.setMod(TMod.X_55);
		}
		
		aprumarNFE(nfe);

		// The IBPT note is added only for NFC-e, and only when the configuration flag is not
		// turned off (it defaults to true).
		if (modelo.isNfce() && config != null && config.getBoolean(MOTOR_KEYS.RECEPCAO_DEVE_CALCULAR_IMPOSTOS_APROXIMADOS_CONFORME_IBPT_PARA_NFCE, true)) {
			calcularIbpt(infNFe);
		}

		return envi;
	}
	
	/**
	 * Sums, per counted item, the IBPT federal, state and municipal figures multiplied by vProd,
	 * and puts the totals before any existing infCpl text. For example, a federal figure of 0.135
	 * on vProd 200.00 adds 27.0, printed as "R$27,00 Fed.".
	 */
	private void calcularIbpt(TNFe.InfNFe infNFe) {
		IbptProvider provider = IbptProvider.getInstance();
		
		double federal = 0;
		double estadual = 0;
		double municipal = 0;
		
		for (TNFe.InfNFe.Det det: infNFe.getDetArray()) {
			TNFe.InfNFe.Det.Prod.IndTot.Enum indTot = det.getProd().getIndTot();
			double vProd = Double.parseDouble(det.getProd().getVProd());
			String ncm = det.getProd().getNCM();
			// Items with indTot 0 do not make up the note total, and NCM "00" gets no lookup, so
			// neither adds to the sums.
			if (TNFe.InfNFe.Det.Prod.IndTot.X_0 == indTot || "00".equals(ncm)) {
				// Pular itens que nao compoem o valor total ou sem NCM significativo
				continue;
			}
			UF uf = UF.fromCodigo(infNFe.getIde().getCUF());
			Ibpt ibpt = provider.getIbpt(ncm, uf);
			federal += ibpt.getFederal() * vProd;
			estadual += ibpt.getEstadual() * vProd;
			municipal += ibpt.getMunicipal() * vProd;
		}

		StringBuilder ibpt = new StringBuilder();
		// Brazilian locale symbols give a decimal comma; the pattern and minimum fraction digits
		// keep exactly two decimals, so 5 prints as "5,00".
		DecimalFormat formatoDois = new DecimalFormat("##0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
		formatoDois.setMinimumFractionDigits(2);

		ibpt.append("R$").append(formatoDois.format(federal)).append(" Fed. ");
		ibpt.append("R$").append(formatoDois.format(estadual)).append(" Est. ");
		// The doubled backslash puts the two characters backslash and n into the text, not a line
		// break.
		ibpt.append("R$").append(formatoDois.format(municipal)).append(" Mun.\\n");
		ibpt.append("Fonte: IBPT/FECOMERCIO \\n\\n");
		
		// An existing infCpl is appended after the IBPT lines; when infAdic is absent it is
		// created so that setInfCpl below has a target.
		if (infNFe.getInfAdic() != null) {			
			if (StringUtils.isNotEmpty(infNFe.getInfAdic().getInfCpl()) ) {
				ibpt.append(infNFe.getInfAdic().getInfCpl());
			}
		} else {
			infNFe.addNewInfAdic();
		}
		infNFe.getInfAdic().setInfCpl(ibpt.toString());
	}

	/**
     * Normaliza o cListServ dos itens: completa com zero a esquerda quando tem 3 digitos
     * e insere o ponto apos os dois primeiros digitos
     */
	void validarCListServ(br.com.zenmeren.nfe.TNFe.InfNFe.Det[] detArray) {
         // Items with no ISSQN group or no cListServ are left untouched.
         for (br.com.zenmeren.nfe.TNFe.InfNFe.Det det : detArray) {
            if (det.getImposto() != null && det.getImposto().getISSQN() != null &&
            	det.getImposto().getISSQN().getCListServ() != null) {
               String cListServ = det.getImposto().getISSQN().getCListServ();
               // A three-digit code gets a leading zero and then a dot after two digits: "101"
               // becomes "0101" and then "01.01"; "1401" becomes "14.01"; "14.01" is left as is.
               if (cListServ.length() == 3) {
                  cListServ = "0" + cListServ;
                  det.getImposto().getISSQN().setCListServ(cListServ);
               }
               if (!cListServ.contains(".")) {
                  StringBuilder sb = new StringBuilder(cListServ);
                  sb.insert(2, ".");
                  det.getImposto().getISSQN().setCListServ(sb.toString());
               }
            }
         }
      }

	/**
	 * Builds the receipt-response entity from SEFAZ receipt-query XML, marking its origin as
	 * SEFAZ. Each protocol found becomes an EProtNFe, and all of them receive the same serie and
	 * numrDocFiscal passed in. cStat and cUF go through Integer.parseInt, so non-numeric values
	 * throw NumberFormatException.
	 */
	public static ERetConsReciNFe converterRetornoNFe(String loteNFE, long idLote, String serie, String numrDocFiscal) throws XmlException {
		XmlOptions xmlOpts = new XmlOptions();
		xmlOpts.setDocumentType(RetConsReciNFeDocument.type);
		RetConsReciNFeDocument retConsReciNFe = RetConsReciNFeDocument.Factory.parse(loteNFE, xmlOpts);
		xmlOpts = null;

		ERetConsReciNFe eRetConsReciNFe = new ERetConsReciNFe();
		
		eRetConsReciNFe.setIdLote(idLote);
		eRetConsReciNFe.setContigencia(ERetConsReciNFe.ORIGEM_RESPOSTA.SEFAZ.getCodigoString());
		
		eRetConsReciNFe.setCStat(Integer.parseInt(retConsReciNFe.getRetConsReciNFe().getCStat()));
		eRetConsReciNFe.setCUf(Integer.parseInt(retConsReciNFe.getRetConsReciNFe().getCUF().toString()));
		eRetConsReciNFe.setXMotivo(retConsReciNFe.getRetConsReciNFe().getXMotivo());
		
		TProtNFe[] protNFeArray = retConsReciNFe.getRetConsReciNFe().getProtNFeArray();
		
		List<EProtNFe> listaProt = new ArrayList<EProtNFe>();
		for (TProtNFe protNFe : protNFeArray) {
			EProtNFe eProt = new EProtNFe();
			
			eProt.getInfProt().setChNFe(protNFe.getInfProt().getChNFe());

			// garante a formatacao necessaria pro oobj
			eProt.getInfProt().setDhRecbto(Data.formatarDataXmlRetorno(Data.asDate(protNFe.getInfProt().getDhRecbto())));
			
			eProt.getInfProt().setCStat(Integer.parseInt(protNFe.getInfProt().getCStat()));
			eProt.getInfProt().setXMotivo(protNFe.getInfProt().getXMotivo());
			eProt.getInfProt().setSerie(serie);
			eProt.getInfProt().setNNF(numrDocFiscal);
			// A missing protocol number is stored as an empty string rather than null.
			eProt.getInfProt().setNProt(protNFe.getInfProt().getNProt() != null ? protNFe.getInfProt().getNProt() : "");
			listaProt.add(eProt);
		}
		eRetConsReciNFe.setArrayProtNFe(listaProt);
		return eRetConsReciNFe;
	}
	
	@Override
	protected String gerarCodigoNumerico(XmlObject xmlObject) {
		if (xmlObject instanceof TNFe.InfNFe) {
			ChaveAcesso chaveAcesso = new ChaveAcesso(ChaveAcessoUtil.montarChaveAcessoParcial((TNFe.InfNFe) xmlObject), getVersaoME());
			return chaveAcesso.gerarCodigoNumericoHash();
		}
		return null;
	}
	

	@Override
	protected void definirCodigoNumerico(XmlObject xmlObject) throws DigitoVerificadorInvalidoException {

		if (!(xmlObject instanceof TNFe.InfNFe))
			return;

		TNFe.InfNFe infNfe = (TNFe.InfNFe) xmlObject;
		TNFe.InfNFe.Ide ide = infNfe.getIde();

		// Validar e corrigir o cNF
		String cnfOrig = ide.getCNF();
		if (cnfOrig == null) {
			// cnf veio nulo, vamos gerar
			ide.setCNF(gerarCodigoNumerico(infNfe));

		} else {
			// Keeps the last eight characters, so "123456789" becomes "23456789"; cnfOrig still
			// holds the supplied value, so a supplied cDV is still validated.
			if (cnfOrig.length() > 8) {
				LOG.warn("cNF informado tem 9 digitos mas na versao 3.0 deve ter somente 8. Descartarei o primeiro digito.");
				ide.setCNF(cnfOrig.substring(cnfOrig.length() - 8));
			}
		}
		// Validar e corrigir o cdv
		String cdvOrig = ide.getCDV();
		// When cNF had to be generated, the supplied cDV no longer matches the key, so validation
		// is skipped and "0" is stored until the computed digit replaces it below.
		if (cdvOrig == null || cnfOrig == null) {
			// cDV ausente ou cNF gerado: o cDV informado nao sera validado
			cdvOrig = null;
			ide.setCDV(String.valueOf(0));
		}

		// tpEmis is defaulted before the key is assembled, since montarChaveAcesso reads infNfe as
		// it stands at that point.
		TNFe.InfNFe.Ide.TpEmis.Enum tpEmisOrig = ide.getTpEmis();
		if (tpEmisOrig == null) {
			// tpEmis veio nulo, setar tipo normal
			ide.setTpEmis(TNFe.InfNFe.Ide.TpEmis.Enum.forString(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString()));
		}

		String cdvCalculado = ChaveAcesso.calculaDigitoVerificador(ChaveAcessoUtil.montarChaveAcesso(infNfe));

		if (cdvOrig != null && !cdvCalculado.equals(cdvOrig)) {
			throw new DigitoVerificadorInvalidoException(MensagemBuilder.mensagemRejeicaoDigitoVerificadorInvalidoOobj(cdvOrig, cdvCalculado));

		} else {
			ide.setCDV(cdvCalculado);
		}
	}

	@Override
	protected void aprumarNFE(XmlObject xmlObject) throws DigitoVerificadorInvalidoException {
		
		if (!(xmlObject instanceof TNFe)) {
			return;
		}
		TNFe nfe = (TNFe) xmlObject;
		TNFe.InfNFe infNFe = nfe.getInfNFe();
		nfe.getInfNFe().setVersao(getVersaoME().getVersao());

		br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Ide ide = infNFe.getIde();

		if (ide.getDhEmi() == null)
			ide.setDhEmi(Data.formatarDataWithTimezone(new Date()));

		if (ide.getTpNF() == null)
			ide.setTpNF(TNFe.InfNFe.Ide.TpNF.Enum.forString(TipoDocFiscal.SAIDA.getValue()));

		if (ide.getTpEmis() == null)
			ide.setTpEmis(TNFe.InfNFe.Ide.TpEmis.Enum.forString(TIPO_EMISSAO.SEFAZ_NORMAL.getValueString()));

		definirCodigoNumerico(infNFe);

		removerCamposOpcionaisZerados(nfe);

	} // aprumarNFE

	/**
	 * For every item, vFrete, vSeg, vDesc and vOutro whose numeric value is zero ("0", "0.00") are
	 * removed; non-zero values are set back unchanged. Non-numeric text makes Double.parseDouble
	 * throw NumberFormatException.
	 */
	private static void removerCamposOpcionaisZerados(TNFe nfe) {
		br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Det det = null;
		for (int i = 0; i < nfe.getInfNFe().getDetArray().length; i++) {
			det = nfe.getInfNFe().getDetArray(i);
			br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Det.Prod prod = det.getProd();

			if (prod.isSetVFrete()) {
				if (Double.parseDouble(prod.getVFrete()) == 0.00) {
					prod.unsetVFrete();
				} else {
					prod.setVFrete(prod.getVFrete());
				}
			}
			if (prod.isSetVSeg()) {
				if (Double.parseDouble(prod.getVSeg()) == 0.00) {
					prod.unsetVSeg();
				} else {
					prod.setVSeg(prod.getVSeg());
				}
			}
			if (prod.isSetVDesc()) {
				if (Double.parseDouble(prod.getVDesc()) == 0.00) {
					prod.unsetVDesc();
				} else {
					prod.setVDesc(prod.getVDesc());
				}
			}
			if (prod.isSetVOutro()) {
				if (Double.parseDouble(prod.getVOutro()) == 0.00) {
					prod.unsetVOutro();
				} else {
					prod.setVOutro(prod.getVOutro());

				}
			}
		}
	}

	@Override
	protected String getConteudoCustomizado(br.com.zenmeren.nfe.TNFe tnfe, String xmlOobjPreConvertido) throws ConversaoException {

		String conteudoCustomizado = null;

		String strEmailCopia = extrairEmailsCopiaOobj(tnfe, xmlOobjPreConvertido);
		// Boletos are copied as the first matching tag from the raw Oobj text, not from the bean,
		// before the bean element is unset.
		String strBoletos = XMLParseUtil.buscarPrimeiraTag(xmlOobjPreConvertido, "boletos");
		if (tnfe.getBoletos() != null)
			tnfe.unsetBoletos();
		String strObsContOobj = extrairObsContOobj(tnfe.getInfNFe());

		if (strEmailCopia != null || strBoletos != null || strObsContOobj != null) {
			StringBuilder sb = new StringBuilder(256);
			sb.append("<conteudoCustomizado>").
			append((strEmailCopia != null ? strEmailCopia : "")).
			append((strBoletos != null ? strBoletos : "")).
			append((strObsContOobj != null ? strObsContOobj : ""));
			sb.append("</conteudoCustomizado>");
			conteudoCustomizado  = sb.toString();
		}

		return conteudoCustomizado;
	}

	/**
	 * Returns the serialized obsContOobj tag and unsets it, or null when infAdic or obsContOobj is
	 * absent.
	 */
	private String extrairObsContOobj(br.com.zenmeren.nfe.TNFe.InfNFe infNFe) {
		if (infNFe.getInfAdic() == null)
			return null;

		br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic infAdic = infNFe.getInfAdic();
		String obsCont = null;
		br.com.zenmeren.nfe.TNFe.InfNFe.InfAdic.ObsContOobj obsContOobj = infAdic.getObsContOobj();
		if (obsContOobj != null) {
			obsCont = XmlBeanUtil.tagXmlText(obsContOobj);
			infAdic.unsetObsContOobj();
		}
		return obsCont;
	}

	private String extrairEmailsCopiaOobj(br.com.zenmeren.nfe.TNFe tnfe, String xmlOobjPreConvertido) throws ConversaoException {

		br.com.zenmeren.nfe.TNFe.InfNFe.Ide ide = tnfe.getInfNFe().getIde();
		String strEmailCopia = null;
		if (ide.getEmailCopia() != null) {
			TEmailCopia emailCopia = ide.getEmailCopia();
			String separadorEmail = ",";
			// The list must be comma-separated valid addresses; otherwise the conversion is
			// rejected with the Oobj schema-failure message and the offending list.
			if (!Texto.validarListaEmails(emailCopia.getListaEmails(), separadorEmail)) {
				throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(), "Um dos emails informados na lista " +
				"\u00e9 invalido ou nao foi utilizado o separador '" + separadorEmail + "': " + emailCopia.getListaEmails());
			}
			strEmailCopia = XmlBeanUtil.tagXmlText(emailCopia);
			ide.unsetEmailCopia();
		}
		// The serialized tag is passed through XmlBeanUtil.escapeEComercial before it is embedded
		// in the custom content.
		return strEmailCopia == null ? null : XmlBeanUtil.escapeEComercial(strEmailCopia);
	}

	private void normalizarTagsDataHora(br.com.zenmeren.nfe.TNFe.InfNFe.Ide ide) {
		LOG.info("normalizando tags dhEmi e dhSaiEnt");
		// Only dhEmi is handled.
		normalizarDhEmi(ide);
	}

	/**
	 * A missing dhEmi on the Oobj bean is replaced by the current date-time, so this value is the
	 * one carried into the SEFAZ XML.
	 */
	private void normalizarDhEmi(br.com.zenmeren.nfe.TNFe.InfNFe.Ide ide) {
		String dhEmi = ide.getDhEmi();
		if (dhEmi == null) {
			// substituir valor nulo pela data/hora atual
			dhEmi = Data.getDataHoraAtual();
			LOG.warn("dhEmi veio nulo. Setando com valor " + dhEmi);
			ide.setDhEmi(dhEmi);
		}
	}

	/**
	 * Remove os zeros a esquerda do cAut dos grupos de pagamento com cartao
	 */
	private void normalizarTagCAutDoGrupoDePagamentos(br.com.zenmeren.nfe.TNFe.InfNFe infNFe) throws ConversaoException {
		for(br.com.zenmeren.nfe.TNFe.InfNFe.Pag pag : infNFe.getPagArray()) {
			normalizarPagamento(pag);
		}
	}
	
	/**
	 * Only card groups whose cAut is non-blank and starts with "0" are changed; other payments
	 * pass through.
	 */
	private void normalizarPagamento(br.com.zenmeren.nfe.TNFe.InfNFe.Pag pag) throws ConversaoException {
		br.com.zenmeren.nfe.TNFe.InfNFe.Pag.Card dadosDoCartao = pag.getCard();
		if (dadosDoCartao != null) {
			String cAut = dadosDoCartao.getCAut();
			if (StringUtils.isNotBlank(cAut) && cAut.startsWith("0"))
				tratarCodigoCAutComZeroAEsquerda(dadosDoCartao, cAut);
		}
	}

	private void tratarCodigoCAutComZeroAEsquerda(br.com.zenmeren.nfe.TNFe.InfNFe.Pag.Card dadosDoCartao, String cAut) throws ConversaoException {
		LOG.debug(String.format("cAut possui 0's a esquerda e sera tratado: '%s'", cAut));
		String temp = Texto.removerZeroAEsquerda(cAut);
		LOG.debug(String.format("Novo cAut com os 0's a esquerda removidos: '%s'", temp));

		// When nothing significant remains after stripping, the note is rejected with the NFC-e
		// cAut message and the original value, and cAut is left unchanged.
		if (StringUtils.isBlank(temp)) {
			Mensagem cStatOobj = MensagemBuilder.mensagemRejeicaoNFCeCAutNaoSignificativoOobj();
			throw new ConversaoException(cStatOobj, cStatOobj.getDescricao() + ": " + cAut);
		}

		dadosDoCartao.setCAut(temp);
	}
}
