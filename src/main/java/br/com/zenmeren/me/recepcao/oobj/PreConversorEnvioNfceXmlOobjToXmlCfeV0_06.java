/*
 * Converts an NFC-e submission XML (enviNFe) into a SAT CF-e document for VERSAO_ME.CFE_0_06 and
 * returns the result as XML text. preConverterParaString parses the raw message content and hands
 * it to converter. converter then fills the CFe tree in a fixed order: identification, issuer,
 * recipient, delivery, items with their taxes, payments and additional information. Each step
 * reads from the NFe InfNFe and adds XMLBeans children to the shared InfCFe, so later steps can
 * reuse elements that earlier steps created. Constant defaults supply values the source does not
 * carry, such as the cashier number, the ISSQN ratio indicator, the rounding rule and fallback
 * PIS/COFINS groups.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.ibpt.IbptUtils;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.sat.CFeDocument;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class PreConversorEnvioNfceXmlOobjToXmlCfeV0_06 extends AbstractPreConversorEnvioBase {

    private static final Logger LOG = Logger.getLogger(PreConversorEnvioNfceXmlOobjToXmlCfeV0_06.class);

    /**
     * Number of decimal places used when a percentage is turned into a fraction by
     * tranformarPorcentagemSAT.
     */
    private static final int QUANTIDADE_CASAS_PORCENTAGEM = 4;
    private static final int VALOR_100 = 100;
    /**
     * Minimum width of the cashier number; shorter PDV ids are padded with leading zeros to this
     * size.
     */
    private static final int LEFT_PAD_ID_PDV = 3;

    /**
     * xCampo keys looked up among the NFe ObsCont entries: a subtotal surcharge, a subtotal
     * discount and the point-of-sale id.
     */
    private static final String OBS_CONTRIB_VALOR_ACRESCIMO_SUBTOTAL = "vAcresSubtot";
    private static final String OBS_CONTRIB_VALOR_DESCONTO_SUBTOTAL = "vDescSubtot";
    private static final String INFORMACAO_ADICIONAL_ID_PDV = "PDV_ID";
    /**
     * Fallback percentage returned by tranformarPorcentagemSAT for a blank input.
     */
    private static final String PORCENTAGEM_0 = "0.0000";
    private static final String ISSQN_DEFAULT = "N";
    private static final String NUMERO_CAIXA_DEFAULT = "001";
    /**
     * Values written into a default PIS or COFINS Aliq group when the NFe item has neither the
     * regular group nor the ST group for that tax.
     */
    private static final String PORCENTAGEM_COFINS_ST = "0.0300";
    private static final String PORCENTAGEM_PIS_ST = "0.0065";
    private static final String VBC_ST = "0.00";

    private static final String CST_ST = "05";

    /**
     * Constant written to indRegra on every product.
     */
    private static final String TIPO_ARREDONDAMENTO = "A";
    /**
     * cEAN text that is treated like an empty barcode and not copied to the CF-e.
     */
    private static final String SEM_GTIN = "SEM GTIN";

    /**
     * Amount formatted into Total.vCFeLei12741 each time getTotal runs; it starts at 0.0, which is
     * written as "0.00".
     */
    private Double vCFeLei12741 = 0.0;

    @Override
    public VERSAO_ME getVersaoME() {
        return VERSAO_ME.CFE_0_06;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom)
            throws ConversaoException {
        // Logs the untouched input at trace level, so it appears only when trace logging is
        // enabled for this class.
        LOG.trace(new StringBuilder("XML Oobj original:\n").append(emsg.getConteudo()).toString());

        CFeDocument document;
        try {
            // A parse failure is rethrown as an unchecked RuntimeException, not as
            // ConversaoException, and so it reaches the caller outside the checked path.
            document = converter(emsg);
        } catch (XmlException e) {
            throw new RuntimeException(new StringBuilder("Erro no parse do xmlbeans Oobj: ")
                    .append(e.getMessage()).toString(), e);
        }

        String xmlResultante = XmlBeanUtil.xmlText(document);
        // The converted XML is logged at info level on every successful call.
        LOG.info(new StringBuilder("CFe proveniente do XML Oobj:\n").append(xmlResultante).toString());
        return xmlResultante;
    }

    private CFeDocument converter(EMensagemCrua emsg) throws XmlException {
        // Parsing with setDocumentType makes XMLBeans bind the root as an EnviNFeDocument. Only
        // the single NFe under enviNFe is read afterwards.
        EnviNFeDocument enviOobj = EnviNFeDocument.Factory.parse(
                emsg.getConteudo(),
                new XmlOptions().setDocumentType(EnviNFeDocument.type));

        CFeDocument cfeDocument = CFeDocument.Factory.newInstance();
        CFeDocument.CFe.InfCFe infCfe = cfeDocument.addNewCFe().addNewInfCFe();
        TNFe.InfNFe infNfe = enviOobj.getEnviNFe().getNFe().getInfNFe();

        // The order matters. converterInformacoesAdicionais must run after the items and payments
        // because it may create Total through getTotal and uses InfAdic.
        converterIde(infCfe, infNfe);
        converterEmit(infCfe, infNfe);
        converterDest(infCfe, infNfe);
        converterEntrega(infCfe, infNfe);
        converterDet(infCfe, infNfe);
        converterMetodoPagamento(infCfe, infNfe);
        converterInformacoesAdicionais(infCfe, infNfe);
        // Called once more after every section is filled, so Total exists and vCFeLei12741 is
        // written even when no subtotal discount or surcharge was found. Total is added to infCfe
        // by preencherVCFeLei12741 the first time it is missing.
        getTotal(infCfe);

        return cfeDocument;
    }

    /**
     * When the NFe carries no InfAdic, nothing is added. Total is then created only by the final
     * getTotal call in converter.
     */
    private void converterInformacoesAdicionais(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe infNfe) {
        if (!infNfe.isSetInfAdic()) {
            return;
        }
        TNFe.InfNFe.InfAdic infAdicNFe = infNfe.getInfAdic();
        // InfAdic is created here before the helpers run, because preencherObsFisco reads
        // infCfe.getInfAdic() directly and preencherInfCpl reuses it instead of adding a second
        // one.
        CFeDocument.CFe.InfCFe.InfAdic infAdicCfe = infCfe.addNewInfAdic();

        preencherInfCpl(infCfe, infNfe);
        preencherObsFisco(infCfe, infAdicNFe);
        preencherAcresEDescontoDoTotal(infCfe, infNfe);
        IbptUtils.preencherIbptCfe(infCfe, infAdicCfe);
    }

    /**
     * Sets infCpl from the first ObsCont whose xCampo is "ID_CONTA", written as
     * "ID_CONTA=<xTexto>". For example, xTexto "42" gives "ID_CONTA=42". When no such entry
     * exists, the NFe infCpl is copied as it is. The caller must ensure the NFe InfAdic is
     * present.
     */
    protected void preencherInfCpl(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe infNfe) {
        TNFe.InfNFe.InfAdic infAdicNFe = infNfe.getInfAdic();
        CFeDocument.CFe.InfCFe.InfAdic infAdicCfe = infCfe.isSetInfAdic() ? infCfe.getInfAdic() : infCfe.addNewInfAdic();

        boolean foundID = false;

        int obsContNFeLength = infAdicNFe.getObsContArray().length;
        for (int i = 0; i < obsContNFeLength; i++) {
            TNFe.InfNFe.InfAdic.ObsCont obsContNfe = infAdicNFe.getObsContArray(i);

            if (obsContNfe.getXCampo().equals("ID_CONTA")) {
                LOG.info("Preenchendo o campo \"InfCpl\" com a informação proveniente do identificador da conta");

                infAdicCfe.setInfCpl(new StringBuilder(obsContNfe.getXCampo()).append("=")
                        .append(obsContNfe.getXTexto()).toString());
                foundID = true;
                // Stops at the first match, so a later duplicate ID_CONTA entry is ignored.
                break;
            }
        }

        if (!foundID) {
            infAdicCfe.setInfCpl(infAdicNFe.getInfCpl());
        }
    }

    /**
     * Copies each NFe ObsFisco pair (xCampo, xTexto) into a new CF-e ObsFisco. The copy happens
     * only when the NFe InfAdFisco element is set. The CF-e InfAdic must already exist.
     */
    void preencherObsFisco(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe.InfAdic infAdicNFe) {

        if (infAdicNFe.isSetInfAdFisco()) {
            for (TNFe.InfNFe.InfAdic.ObsFisco obsFiscoNFe : infAdicNFe.getObsFiscoArray()) {
                CFeDocument.CFe.InfCFe.InfAdic.ObsFisco obsFiscoCFe = infCfe.getInfAdic().addNewObsFisco();
                obsFiscoCFe.setXCampo(obsFiscoNFe.getXCampo());
                obsFiscoCFe.setXTexto(obsFiscoNFe.getXTexto());
            }
        }
    }

    /**
     * Searches ObsCont for a subtotal discount or surcharge and stops at the first entry that
     * matches either key. At most one of the two values is found. When one is found, a DescAcrEntr
     * is added under Total with that value copied as text.
     */
    private void preencherAcresEDescontoDoTotal(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe infNfe) {
        String vDescSubtot = null;
        String vAcresSubtot = null;
        for (TNFe.InfNFe.InfAdic.ObsCont obs : infNfe.getInfAdic().getObsContArray()) {
            if (OBS_CONTRIB_VALOR_DESCONTO_SUBTOTAL.equals(obs.getXCampo())) {
                vDescSubtot = obs.getXTexto();
                break;
            }
            if (OBS_CONTRIB_VALOR_ACRESCIMO_SUBTOTAL.equals(obs.getXCampo())) {
                vAcresSubtot = obs.getXTexto();
                break;
            }
        }

        if ((vDescSubtot != null) || (vAcresSubtot != null)) {
            // getTotal creates Total if needed and refreshes vCFeLei12741 before DescAcrEntr is
            // attached.
            CFeDocument.CFe.InfCFe.Total.DescAcrEntr descAcres = getTotal(infCfe).addNewDescAcrEntr();
            if (vAcresSubtot != null) {
                descAcres.setVAcresSubtot(vAcresSubtot);
            }
            if (vDescSubtot != null) {
                descAcres.setVDescSubtot(vDescSubtot);
            }
        }
    }

    /**
     * Writes vCFeLei12741 into the Total, adding it if missing, as a side effect before returning it, so every
     * caller refreshes that field.
     */
    private CFeDocument.CFe.InfCFe.Total getTotal(CFeDocument.CFe.InfCFe infCfe) {
        preencherVCFeLei12741(infCfe);
        return infCfe.getTotal();
    }

    /**
     * Adds Total only when it is absent, so repeated calls update the same element.
     */
    private void preencherVCFeLei12741(CFeDocument.CFe.InfCFe infCfe) {
        if (infCfe.getTotal() == null) {
            infCfe.addNewTotal();
        }
        // DecimalFormat uses the default locale here. Replacing the comma keeps the output
        // dot-separated; in a comma locale, 0.0 formats as "0,00" and becomes "0.00". The pattern
        // has no grouping separator, so no thousands mark appears.
        DecimalFormat df = new DecimalFormat("##0.00");
        infCfe.getTotal().setVCFeLei12741(df.format(vCFeLei12741).replace(",", "."));
    }

    /**
     * Adds one MP entry with the payment code and amount. cAdmC is written only for a non-blank
     * card administrator code.
     */
    private void preencherMetodoPagamentoCfe(CFeDocument.CFe.InfCFe.Pgto pagamentoCfe, String tPag, String vPag, String codigoCredenciadora) {
        CFeDocument.CFe.InfCFe.Pgto.MP metodoPagamentoCfe = pagamentoCfe.addNewMP();
        metodoPagamentoCfe.setCMP(tPag);
        metodoPagamentoCfe.setVMP(vPag);

        if (StringUtils.isNotBlank(codigoCredenciadora)) {
            metodoPagamentoCfe.setCAdmC(codigoCredenciadora);
        }
        
    }

    /**
     * A Pag with detPag entries produces one MP per detPag, and each MP takes cAdmC from its card
     * when a card is present. A Pag without detPag produces a single MP from its own tPag and
     * vPag, with no cAdmC.
     */
    private void preencherPagOrDetPagCfe(CFeDocument.CFe.InfCFe.Pgto pagamentoCfe, TNFe.InfNFe.Pag pagamentoNfe) {
        if (ArrayUtils.isNotEmpty(pagamentoNfe.getDetPagArray())) {
            for (TNFe.InfNFe.Pag.DetPag detPag : pagamentoNfe.getDetPagArray()) {
                String codigoCredenciadora = null;
                if (detPag.getCard() != null) {
                    codigoCredenciadora = detPag.getCard().getCAdmC();
                }

                preencherMetodoPagamentoCfe(pagamentoCfe, detPag.getTPag().toString(), detPag.getVPag(), codigoCredenciadora);
            }
        } else {
            preencherMetodoPagamentoCfe(pagamentoCfe, pagamentoNfe.getTPag().toString(), pagamentoNfe.getVPag(), null);
        }

    }

    void converterMetodoPagamento(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe infNfe) {
        // All NFe Pag elements feed one CF-e Pgto, so MP entries from several Pag blocks are
        // appended in source order.
        CFeDocument.CFe.InfCFe.Pgto pagamentoCfe = infCfe.addNewPgto();
        TNFe.InfNFe.Pag[] pagamentos = infNfe.getPagArray();
        for (TNFe.InfNFe.Pag pagamentoNfe : pagamentos) {
            preencherPagOrDetPagCfe(pagamentoCfe, pagamentoNfe);
        }

        String valorTroco = obterValorTroco(pagamentos);
        // vTroco is set only when the first Pag has a non-empty value; null also counts as empty.
        if (!StringUtils.isEmpty(valorTroco)) {
            pagamentoCfe.setVTroco(valorTroco);
        }
    }

    /**
     * Only the change amount of the first Pag is used. An empty or null array gives "".
     */
    String obterValorTroco(TNFe.InfNFe.Pag[] pagamentos) {
        if (ArrayUtils.isEmpty(pagamentos)) {
            return "";
        }

        return pagamentos[0].getVTroco();
    }

    private void converterDet(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe infNfe) {
        // Items are numbered from 1 in source order. For example, the third Det receives nItem
        // "3", whatever numbering the NFe used.
        int numeroItem = 0;
        for (TNFe.InfNFe.Det detNfe : infNfe.getDetArray()) {
            numeroItem++;
            CFeDocument.CFe.InfCFe.Det detCfe = infCfe.addNewDet();
            preencherProduto(numeroItem, detNfe, detCfe);
        }
    }

    void preencherProduto(int numeroItem, TNFe.InfNFe.Det detNfe, CFeDocument.CFe.InfCFe.Det detCfe) {
        CFeDocument.CFe.InfCFe.Det.Prod prodCfe = detCfe.addNewProd();
        TNFe.InfNFe.Det.Prod prodNfe = detNfe.getProd();

        detCfe.setNItem(Integer.toString(numeroItem));

        prodCfe.setCProd(prodNfe.getCProd());
        // cEAN is omitted when it is empty or equals "SEM GTIN" in any letter case.
        if (!StringUtils.isEmpty(prodNfe.getCEAN()) && !prodNfe.getCEAN().equalsIgnoreCase(SEM_GTIN)) {
            prodCfe.setCEAN(prodNfe.getCEAN());
        }
        prodCfe.setXProd(prodNfe.getXProd());
        prodCfe.setNCM(prodNfe.getNCM());
        // The commercial unit is lowercased. For example, "UN" becomes "un".
        prodCfe.setUCom(prodNfe.getUCom().toLowerCase());
        prodCfe.setQCom(prodNfe.getQCom());

        // Locale.US forces a dot separator. DecimalFormat keeps two places with its default
        // HALF_EVEN rounding, so "12.3456" becomes "12.35" and "5" becomes "5.00". A non-numeric
        // vUnCom throws NumberFormatException.
        DecimalFormat decimalFormatter = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        prodCfe.setVUnCom(decimalFormatter.format(Double.valueOf(prodNfe.getVUnCom())));
        if (prodNfe.isSetVDesc()) {
            prodCfe.setVDesc(prodNfe.getVDesc());
        }
        if (prodNfe.isSetVOutro()) {
            prodCfe.setVOutro(prodNfe.getVOutro());
        }
        prodCfe.setCFOP(prodNfe.getCFOP());
        prodCfe.setIndRegra(TIPO_ARREDONDAMENTO);

        // Taxes are converted before infAdProd and the CEST observation are written, so the child
        // elements are added in that order.
        converterImpostosDoProduto(detCfe, detNfe);

        if (detNfe.isSetInfAdProd()) {
            detCfe.setInfAdProd(detNfe.getInfAdProd());
        }

        // A non-blank CEST is carried as an item fiscal observation labelled "Cod. CEST", because
        // it is placed in an ObsFiscoDet rather than a field of its own.
        if (StringUtils.isNotBlank(prodNfe.getCEST())) {
            CFeDocument.CFe.InfCFe.Det.Prod.ObsFiscoDet obsFiscoDet = prodCfe.addNewObsFiscoDet();
            obsFiscoDet.setXCampoDet("Cod. CEST");
            obsFiscoDet.setXTextoDet(prodNfe.getCEST());
        }
    }

    private void converterImpostosDoProduto(CFeDocument.CFe.InfCFe.Det detCfe, TNFe.InfNFe.Det detNfe) {
        // ICMS, PIS and COFINS containers are always added. ISSQN is added only when the NFe item
        // has it.
        CFeDocument.CFe.InfCFe.Det.Imposto impostoCfe = detCfe.addNewImposto();
        TNFe.InfNFe.Det.Imposto impostoNfe = detNfe.getImposto();

        preencherICMS(impostoCfe, impostoNfe);
        preencherISSQN(impostoCfe, impostoNfe);
        preencherPIS(impostoCfe, impostoNfe);
        preencherCOFINS(impostoCfe, impostoNfe);

    }

    private void preencherCOFINS(CFeDocument.CFe.InfCFe.Det.Imposto impostoCfe, TNFe.InfNFe.Det.Imposto impostoNfe) {

        // The COFINS container is added before the branch, so it stays in place, and stays empty,
        // when the item uses COFINSST or when none of the four NFe COFINS groups is set.
        CFeDocument.CFe.InfCFe.Det.Imposto.COFINS cofinsCfe = impostoCfe.addNewCOFINS();

        if (impostoNfe.isSetCOFINS()) {
            TNFe.InfNFe.Det.Imposto.COFINS cofinsNFe = impostoNfe.getCOFINS();

            if (cofinsNFe.isSetCOFINSAliq()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.COFINS.COFINSAliq tipoCofinsCfe = cofinsCfe.addNewCOFINSAliq();
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSAliq tipoCofinsNfe = cofinsNFe.getCOFINSAliq();
                // The enum CST is written as its string form. pCOFINS is turned from a percentage
                // into a fraction; for example, "7.6" becomes 0.076 before formatting.
                tipoCofinsCfe.setCST(tipoCofinsNfe.getCST().toString());
                tipoCofinsCfe.setVBC(tipoCofinsNfe.getVBC());
                tipoCofinsCfe.setPCOFINS(tranformarPorcentagemSAT(tipoCofinsNfe.getPCOFINS()));

            } else if (cofinsNFe.isSetCOFINSQtde()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.COFINS.COFINSQtde tipoCofinsCfe = cofinsCfe.addNewCOFINSQtde();
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSQtde tipoCofinsNfe = cofinsNFe.getCOFINSQtde();
                tipoCofinsCfe.setCST(tipoCofinsNfe.getCST().toString());
                tipoCofinsCfe.setQBCProd(tipoCofinsNfe.getQBCProd());
                tipoCofinsCfe.setVAliqProd(tipoCofinsNfe.getVAliqProd());

            } else if (cofinsNFe.isSetCOFINSNT()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.COFINS.COFINSNT tipoCofinsCfe = cofinsCfe.addNewCOFINSNT();
                TNFe.InfNFe.Det.Imposto.COFINS.COFINSNT tipoCofinsNfe = cofinsNFe.getCOFINSNT();
                tipoCofinsCfe.setCST(tipoCofinsNfe.getCST().toString());

            } else if (cofinsNFe.isSetCOFINSOutr()) {
                // An Outr group with CST 49 becomes a COFINSSN group that carries only the CST.
                // Any other CST keeps the Outr group with its optional bases.
                if (cofinsNFe.getCOFINSOutr().getCST().equals(TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr.CST.X_49)) {
                    CFeDocument.CFe.InfCFe.Det.Imposto.COFINS.COFINSSN tipoCofinsCFe = cofinsCfe.addNewCOFINSSN();
                    tipoCofinsCFe.setCST(cofinsNFe.getCOFINSOutr().getCST().toString());

                } else {
                    CFeDocument.CFe.InfCFe.Det.Imposto.COFINS.COFINSOutr tipoCofinsCFe = cofinsCfe.addNewCOFINSOutr();
                    TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr tipoCofinsNfe = cofinsNFe.getCOFINSOutr();
                    tipoCofinsCFe.setCST(tipoCofinsNfe.getCST().toString());

                    if (tipoCofinsNfe.isSetVBC()) {
                        // In the CF-e Outr type these elements are arrays. Each one is added empty
                        // and then filled at index 0. vBC and pCOFINS are copied as a pair, as are
                        // qBCProd and vAliqProd.
                        tipoCofinsCFe.addNewVBC();
                        tipoCofinsCFe.setVBCArray(0, tipoCofinsNfe.getVBC());
                        tipoCofinsCFe.addNewPCOFINS();
                        tipoCofinsCFe.setPCOFINSArray(0, tranformarPorcentagemSAT(tipoCofinsNfe.getPCOFINS()));
                    }

                    if (tipoCofinsNfe.isSetQBCProd()) {
                        tipoCofinsCFe.addNewQBCProd();
                        tipoCofinsCFe.setQBCProdArray(0, tipoCofinsNfe.getQBCProd());
                        tipoCofinsCFe.addNewVAliqProd();
                        tipoCofinsCFe.setVAliqProdArray(0, tipoCofinsNfe.getVAliqProd());
                    }
                }
            }

        } else if (impostoNfe.isSetCOFINSST()) {

            // The ST group is added beside the empty COFINS container and copies only the value
            // pairs that are present.
            CFeDocument.CFe.InfCFe.Det.Imposto.COFINSST tipoCofinsCFe = impostoCfe.addNewCOFINSST();
            TNFe.InfNFe.Det.Imposto.COFINSST tipoCofinsNfe = impostoNfe.getCOFINSST();

            if (tipoCofinsNfe.isSetVBC()) {
                tipoCofinsCFe.addNewVBC();
                tipoCofinsCFe.setVBCArray(0, tipoCofinsNfe.getVBC());
                tipoCofinsCFe.addNewPCOFINS();
                tipoCofinsCFe.setPCOFINSArray(0, tranformarPorcentagemSAT(tipoCofinsNfe.getPCOFINS()));
            }

            if (tipoCofinsNfe.isSetQBCProd()) {
                tipoCofinsCFe.addNewQBCProd();
                tipoCofinsCFe.setQBCProdArray(0, tipoCofinsNfe.getQBCProd());
                tipoCofinsCFe.addNewVAliqProd();
                tipoCofinsCFe.setVAliqProdArray(0, tipoCofinsNfe.getVAliqProd());
            }
        } else{
            // With no COFINS information at all, a fixed Aliq group is written: CST "05", base
            // "0.00" and rate "0.0300", already a fraction and so not passed through
            // tranformarPorcentagemSAT.
            CFeDocument.CFe.InfCFe.Det.Imposto.COFINS.COFINSAliq tipoCofinsCfe = cofinsCfe.addNewCOFINSAliq();
            tipoCofinsCfe.setCST(CST_ST);
            tipoCofinsCfe.setVBC(VBC_ST);
            tipoCofinsCfe.setPCOFINS(PORCENTAGEM_COFINS_ST);
        }
    }

    private void preencherPIS(CFeDocument.CFe.InfCFe.Det.Imposto impostoCfe, TNFe.InfNFe.Det.Imposto impostoNfe) {
        // Mirrors preencherCOFINS. The PIS container is always added, CST 49 in PISOutr maps to
        // PISSN, and a missing PIS and PISST yields a default Aliq group.
        CFeDocument.CFe.InfCFe.Det.Imposto.PIS pisCfe = impostoCfe.addNewPIS();

        if (impostoNfe.isSetPIS()) {
            TNFe.InfNFe.Det.Imposto.PIS pisNfe = impostoNfe.getPIS();

            if (pisNfe.isSetPISAliq()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.PIS.PISAliq tipoPisCFe = pisCfe.addNewPISAliq();
                TNFe.InfNFe.Det.Imposto.PIS.PISAliq tipoPisNfe = pisNfe.getPISAliq();
                tipoPisCFe.setCST(tipoPisNfe.getCST().toString());
                tipoPisCFe.setVBC(tipoPisNfe.getVBC());
                // pPIS is converted from a percentage to a fraction; for example, "1.65" becomes
                // 0.0165.
                tipoPisCFe.setPPIS(tranformarPorcentagemSAT(tipoPisNfe.getPPIS()));

            } else if (pisNfe.isSetPISQtde()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.PIS.PISQtde tipoPisCFe = pisCfe.addNewPISQtde();
                TNFe.InfNFe.Det.Imposto.PIS.PISQtde tipoPisNfe = pisNfe.getPISQtde();
                tipoPisCFe.setCST(tipoPisNfe.getCST().toString());
                tipoPisCFe.setQBCProd(tipoPisNfe.getQBCProd());
                tipoPisCFe.setVAliqProd(tipoPisNfe.getVAliqProd());

            } else if (pisNfe.isSetPISNT()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.PIS.PISNT tipoPisCFe = pisCfe.addNewPISNT();
                TNFe.InfNFe.Det.Imposto.PIS.PISNT tipoPisNfe = pisNfe.getPISNT();
                tipoPisCFe.setCST(tipoPisNfe.getCST().toString());

            } else if (pisNfe.isSetPISOutr()) {
                if (pisNfe.getPISOutr().getCST().equals(TNFe.InfNFe.Det.Imposto.PIS.PISOutr.CST.X_49)) {
                    CFeDocument.CFe.InfCFe.Det.Imposto.PIS.PISSN tipoPisCFe = pisCfe.addNewPISSN();
                    tipoPisCFe.setCST(pisNfe.getPISOutr().getCST().toString());

                } else {
                    CFeDocument.CFe.InfCFe.Det.Imposto.PIS.PISOutr tipoPisCFe = pisCfe.addNewPISOutr();
                    TNFe.InfNFe.Det.Imposto.PIS.PISOutr tipoPisNfe = pisNfe.getPISOutr();
                    tipoPisCFe.setCST(tipoPisNfe.getCST().toString());

                    if (tipoPisNfe.isSetVBC()) {
                        tipoPisCFe.addNewVBC();
                        tipoPisCFe.setVBCArray(0, tipoPisNfe.getVBC());
                        tipoPisCFe.addNewPPIS();
                        tipoPisCFe.setPPISArray(0, tranformarPorcentagemSAT(tipoPisNfe.getPPIS()));
                    }

                    if (tipoPisNfe.isSetQBCProd()) {
                        tipoPisCFe.addNewQBCProd();
                        tipoPisCFe.setQBCProdArray(0, tipoPisNfe.getQBCProd());
                        tipoPisCFe.addNewVAliqProd();
                        tipoPisCFe.setVAliqProdArray(0, tipoPisNfe.getVAliqProd());
                    }
                }
            }

        } else if (impostoNfe.isSetPISST()) {
            // The PISST group is added next to the still-empty PIS container, with each optional
            // value pair copied only when it is set.
            CFeDocument.CFe.InfCFe.Det.Imposto.PISST tipoPisCFe = impostoCfe.addNewPISST();
            TNFe.InfNFe.Det.Imposto.PISST tipoPisNfe = impostoNfe.getPISST();

            if (tipoPisNfe.isSetVBC()) {
                tipoPisCFe.addNewVBC();
                tipoPisCFe.setVBCArray(0, tipoPisNfe.getVBC());
                tipoPisCFe.addNewPPIS();
                tipoPisCFe.setPPISArray(0, tranformarPorcentagemSAT(tipoPisNfe.getPPIS()));
            }

            if (tipoPisNfe.isSetQBCProd()) {
                tipoPisCFe.addNewQBCProd();
                tipoPisCFe.setQBCProdArray(0, tipoPisNfe.getQBCProd());
                tipoPisCFe.addNewVAliqProd();
                tipoPisCFe.setVAliqProdArray(0, tipoPisNfe.getVAliqProd());
            }
        } else {
            // The fallback PIS group uses CST "05", base "0.00" and rate "0.0065". The rate is
            // written directly, not converted.
            CFeDocument.CFe.InfCFe.Det.Imposto.PIS.PISAliq tipoPisCFe = pisCfe.addNewPISAliq();
            tipoPisCFe.setCST(CST_ST);
            tipoPisCFe.setVBC(VBC_ST);
            tipoPisCFe.setPPIS(PORCENTAGEM_PIS_ST);
        }
    }


    /**
     * Divides a percentage by 100 and formats it with 4 decimals and HALF_UP rounding through
     * Numero. For example, "18" becomes 0.18 before formatting. A blank input returns "0.0000",
     * and a non-numeric input throws NumberFormatException from Double.valueOf.
     */
    String tranformarPorcentagemSAT(String porcentagem) {
        if (StringUtils.isBlank(porcentagem)) {
            return PORCENTAGEM_0;
        }

        Double valor = Double.valueOf(porcentagem);
        double valorDividido = valor / VALOR_100;
        return Numero.formatarSemMilharComPonto(valorDividido, QUANTIDADE_CASAS_PORCENTAGEM, RoundingMode.HALF_UP);
    }

    private void preencherISSQN(CFeDocument.CFe.InfCFe.Det.Imposto impostoCfe, TNFe.InfNFe.Det.Imposto impostoNfe) {
        if (impostoNfe.isSetISSQN()) {
            CFeDocument.CFe.InfCFe.Det.Imposto.ISSQN issqnCfe = impostoCfe.addNewISSQN();
            TNFe.InfNFe.Det.Imposto.ISSQN issqnNfe = impostoNfe.getISSQN();

            // NFe field names differ from the CF-e names: vDeducao maps to vDeducISSQN, cServico
            // to cServTribMun, and indIncentivo to indIncFisc. Enum values are written through
            // toString.
            issqnCfe.setVDeducISSQN(issqnNfe.getVDeducao());
            issqnCfe.setVBC(issqnNfe.getVBC());
            issqnCfe.setVAliq(issqnNfe.getVAliq());
            issqnCfe.setCMunFG(issqnNfe.getCMunFG());
            issqnCfe.setCListServ(issqnNfe.getCListServ().toString());
            issqnCfe.setCServTribMun(issqnNfe.getCServico());
            issqnCfe.setIndIncFisc(issqnNfe.getIndIncentivo().toString());
        }
    }

    private void preencherICMS(CFeDocument.CFe.InfCFe.Det.Imposto impostoCfe, TNFe.InfNFe.Det.Imposto impostoNfe) {
        // The ICMS container is always added. An NFe ICMS group not handled below leaves it empty.
        CFeDocument.CFe.InfCFe.Det.Imposto.ICMS icmsCfe = impostoCfe.addNewICMS();
        if (impostoNfe.isSetICMS()) {
            TNFe.InfNFe.Det.Imposto.ICMS icmsNfe = impostoNfe.getICMS();

            // ICMS00, ICMS20 and ICMS90 all map to the CF-e ICMS00 group. Each copies orig and
            // CST, and pICMS is formatted with 2 decimals in Locale.ENGLISH.
            if (icmsNfe.isSetICMS00()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.ICMS.ICMS00 tipoIcmsCfe = icmsCfe.addNewICMS00();
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS00 tipoIcmsNFe = icmsNfe.getICMS00();
                tipoIcmsCfe.setOrig(tipoIcmsNFe.getOrig().toString());
                tipoIcmsCfe.setCST(tipoIcmsNFe.getCST().toString());
                tipoIcmsCfe.setPICMS(Numero.formatarDecimal(tipoIcmsNFe.getPICMS(), 2, Locale.ENGLISH));
            } else if (icmsNfe.isSetICMS20()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.ICMS.ICMS00 tipoIcmsCfe = icmsCfe.addNewICMS00();
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS20 tipoIcmsNFe = icmsNfe.getICMS20();
                tipoIcmsCfe.setOrig(tipoIcmsNFe.getOrig().toString());
                tipoIcmsCfe.setCST(tipoIcmsNFe.getCST().toString());
                tipoIcmsCfe.setPICMS(Numero.formatarDecimal(tipoIcmsNFe.getPICMS(), 2, Locale.ENGLISH));
            } else if (icmsNfe.isSetICMS90()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.ICMS.ICMS00 tipoIcmsCfe = icmsCfe.addNewICMS00();
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS90 tipoIcmsNFe = icmsNfe.getICMS90();
                tipoIcmsCfe.setOrig(tipoIcmsNFe.getOrig().toString());
                tipoIcmsCfe.setCST(tipoIcmsNFe.getCST().toString());
                tipoIcmsCfe.setPICMS(Numero.formatarDecimal(tipoIcmsNFe.getPICMS(), 2, Locale.ENGLISH));
            } else if (icmsNfe.isSetICMS40()) {
                // ICMS40 and ICMS60 both map to the CF-e ICMS40 group, which carries only orig and
                // CST.
                CFeDocument.CFe.InfCFe.Det.Imposto.ICMS.ICMS40 tipoIcmsCfe = icmsCfe.addNewICMS40();
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS40 tipoIcmsNFe = icmsNfe.getICMS40();
                tipoIcmsCfe.setOrig(tipoIcmsNFe.getOrig().toString());
                tipoIcmsCfe.setCST(tipoIcmsNFe.getCST().toString());
            } else if (icmsNfe.isSetICMS60()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.ICMS.ICMS40 tipoIcmsCfe = icmsCfe.addNewICMS40();
                TNFe.InfNFe.Det.Imposto.ICMS.ICMS60 tipoIcmsNFe = icmsNfe.getICMS60();
                tipoIcmsCfe.setOrig(tipoIcmsNFe.getOrig().toString());
                tipoIcmsCfe.setCST(tipoIcmsNFe.getCST().toString());
            } else if (icmsNfe.isSetICMSSN102()) {
                // The Simples Nacional groups SN102 and SN500 map to ICMSSN102 with orig and
                // CSOSN. SN900 also keeps pICMS.
                CFeDocument.CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102 tipoIcmsCfe = icmsCfe.addNewICMSSN102();
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN102 tipoIcmsNFe = icmsNfe.getICMSSN102();
                tipoIcmsCfe.setOrig(tipoIcmsNFe.getOrig().toString());
                tipoIcmsCfe.setCSOSN(tipoIcmsNFe.getCSOSN().toString());
            } else if (icmsNfe.isSetICMSSN500()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.ICMS.ICMSSN102 tipoIcmsCfe = icmsCfe.addNewICMSSN102();
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN500 tipoIcmsNFe = icmsNfe.getICMSSN500();
                tipoIcmsCfe.setOrig(tipoIcmsNFe.getOrig().toString());
                tipoIcmsCfe.setCSOSN(tipoIcmsNFe.getCSOSN().toString());
            } else if (icmsNfe.isSetICMSSN900()) {
                CFeDocument.CFe.InfCFe.Det.Imposto.ICMS.ICMSSN900 tipoIcmsCfe = icmsCfe.addNewICMSSN900();
                TNFe.InfNFe.Det.Imposto.ICMS.ICMSSN900 tipoIcmsNFe = icmsNfe.getICMSSN900();
                tipoIcmsCfe.setOrig(tipoIcmsNFe.getOrig().toString());
                tipoIcmsCfe.setCSOSN(tipoIcmsNFe.getCSOSN().toString());
                tipoIcmsCfe.setPICMS(Numero.formatarDecimal(tipoIcmsNFe.getPICMS(), 2, Locale.ENGLISH));
            }
        }
    }

    /**
     * A delivery address is written only when the NFe has Entrega. The street, number, complement,
     * district, city and UF text are copied, and UF is converted from its enum with toString.
     */
    private void converterEntrega(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe infNfe) {
        if (!infNfe.isSetEntrega()) {
            return;
        }

        CFeDocument.CFe.InfCFe.Entrega entregaCfe = infCfe.addNewEntrega();
        TLocal entregaNfe = infNfe.getEntrega();

        entregaCfe.setXLgr(entregaNfe.getXLgr());
        entregaCfe.setNro(entregaNfe.getNro());
        entregaCfe.setXCpl(entregaNfe.getXCpl());
        entregaCfe.setXBairro(entregaNfe.getXBairro());
        entregaCfe.setXMun(entregaNfe.getXMun());
        entregaCfe.setUF(entregaNfe.getUF().toString());
    }

    private void converterDest(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe infNfe) {
        // Dest is added before the presence check, so the CF-e always has a Dest element, empty
        // when the NFe has no recipient.
        CFeDocument.CFe.InfCFe.Dest destCfe = infCfe.addNewDest();

        if (!infNfe.isSetDest()) {
            return;
        }

        TNFe.InfNFe.Dest destNfe = infNfe.getDest();
        // The CNPJ and CPF checks are independent, so both are copied when both are present. An
        // invalid value throws IllegalArgumentException, which aborts the whole conversion.
        if (destNfe.isSetCNPJ()) {
            String cnpj = destNfe.getCNPJ();
            validarCNPJDestinario(cnpj);
            destCfe.setCNPJ(cnpj);
        }

        if (destNfe.isSetCPF()) {
            String cpf = destNfe.getCPF();
            validarCPFDestinatario(cpf);
            destCfe.setCPF(cpf);
        }

        // The name is written only when it is non-empty.
        if (StringUtils.isNotEmpty(destNfe.getXNome())) {
            destCfe.setXNome(destNfe.getXNome());
        }
    }

    /**
     * Rejects a CNPJ that UCpfCnpj reports as invalid. The exception is unchecked and is not
     * wrapped in ConversaoException.
     */
    private void validarCNPJDestinario(String cnpj) {
        if(!new UCpfCnpj(cnpj).isValidCnpj()) {
            throw new IllegalArgumentException("CNPJ do destinatario invalido");
        }
        
    }
    
    private void validarCPFDestinatario(String cpf) {
        if(!new UCpfCnpj(cpf).isValidCpf()) {
            throw new IllegalArgumentException("CPF do destinatario invalido");
        }
        
    }
    
    /**
     * The issuer CNPJ and IE are copied without validation, and indRatISSQN is always "N".
     */
    private void converterEmit(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe infNfe) {
        CFeDocument.CFe.InfCFe.Emit emitCfe = infCfe.addNewEmit();
        TNFe.InfNFe.Emit emitNfe = infNfe.getEmit();
        
        String cnpj = emitNfe.getCNPJ();
        emitCfe.setCNPJ(cnpj);

        emitCfe.setIE(emitNfe.getIE());
        emitCfe.setIndRatISSQN(ISSQN_DEFAULT);
    }

    private void converterIde(CFeDocument.CFe.InfCFe infCfe, TNFe.InfNFe infNfe) {
        CFeDocument.CFe.InfCFe.Ide ideCfe = infCfe.addNewIde();

        // The cashier number comes from the first ObsCont whose xCampo is "PDV_ID", falling back
        // to "001".
        String idPdv = NUMERO_CAIXA_DEFAULT;
        if (infNfe.getInfAdic() != null) {
            for (TNFe.InfNFe.InfAdic.ObsCont obs : infNfe.getInfAdic().getObsContArray()) {
                if (INFORMACAO_ADICIONAL_ID_PDV.equals(obs.getXCampo())) {
                    idPdv = obs.getXTexto();
                    break;
                }
            }
        }

        // The value is left-padded with zeros to 3 characters without truncation. For example, "7"
        // becomes "007", while "1234" stays "1234".
        ideCfe.setNumeroCaixa(StringUtils.leftPad(idPdv, LEFT_PAD_ID_PDV, "0"));
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFCE_JSON_MICROS;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
    }

    @Override
    protected boolean suportaValidacao() {
        return true;
    }

}
