package br.com.zenmeren.me.orderprocessor.complementadores;

import br.com.zenmeren.me.orderprocessor.model.CombustivelBean;
import br.com.zenmeren.me.orderprocessor.model.OrderGCredBean;
import br.com.zenmeren.me.orderprocessor.model.OrderItemBean;
import br.com.zenmeren.me.orderprocessor.nfeconvert.INFCeFixedInfoProvider;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.COFINS.COFINSOutr;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.ICMS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Imposto.PIS.PISOutr;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.CIDE;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.Comb.Encerrante;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.GCred;
import br.com.zenmeren.nfe.TNFe.InfNFe.Det.Prod.IndTot;
import br.com.zenmeren.nfe.TNFe.InfNFe.Total.ICMSTot;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.util.Numero;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Exporta um conjunto de objetos OrderItemBean para a NFe. Para inserir um produto na nota fiscal,
 * sao necessarios varios campos. Alguns desses podem vir preenchidos no bean, outros podem nao
 * existir na origem desses items (entrada do programa) e sejam obtidos do provider de
 * complemento produto ou do complemento que o orderitembean pode trazer.
 * 
 */
public class ComplementadorProdutos {
    private static final double VALOR_DOUBLE_0 = 0.0;
    private static final int QUANTIDADE_CASAS_DECIMAIS = 2;
    private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;
    private static final int CST_4 = 4;
    private static final int CST_5 = 5;
    private static final int CST_6 = 6;
    private static final int CST_7 = 7;
    private static final int CST_8 = 8;
    private static final int CST_9 = 9;
    private EnviNFeDocument doc;
    private IComplementoProdutoProvider provider;
    private int nItem = 1;

    /**
     * @param provider
     *            provider dos complementos a serem utilizados impedir nullpointerexception.
     * @param doc
     *            documento a ter os items inseridos.
     */
    public ComplementadorProdutos(IComplementoProdutoProvider provider, EnviNFeDocument doc) {
        this.provider = provider;
        this.doc = doc;
    }

    /**
     * @param cProd
     *            codigo do produto
     * @param xProd
     *            nome do produto
     * @param qCom
     *            quantidaed comercializada
     * @return {@link Det} inserido, com um Prod e um Imposto dentro
     * @throws NFeConversionException
     */
    public Det complementarEInserir(String cProd, String xProd, double qCom) throws NFeConversionException {
        return this.complementarEInserir(cProd, xProd, qCom, null, null);
    }

    /**
     * @param cProd
     *            codigo do produto
     * @param xProd
     *            nome do produto
     * @param qCom
     *            quantidade comercializada
     * @param vUnCom
     *            valor unitario do item
     * @param uCom
     *            unidade do item
     * @return {@link Det} inserido, com um Prod e um Imposto dentro
     * @throws NFeConversionException
     */
    public Det complementarEInserir(String cProd, String xProd, double qCom, Double vUnCom, String uCom)
            throws NFeConversionException {
        // Without separate taxable values, the commercial quantity, unit value and unit are reused
        // as the taxable ones.
        return this.complementarEInserir(cProd, xProd, qCom, vUnCom, uCom, qCom, vUnCom, uCom, null, null);
    }

    /**
     * @param cProd
     *            codigo do produto
     * @param xProd
     *            nome do produto
     * @param qCom
     *            quantidade comercializada
     * @param vUnCom
     *            valor unitario do item
     * @param uCom
     *            unidade do item
     * @param qTrib
     *            quantidade tributada
     * @param vUnTrib
     *            valor unitario tributado
     * @param uTrib
     *            unidade tributada
     * @param vDesc
     *            valor do desconto total do item (nao unitario)
     * @param vOutro
     *            valor de outras despesas
     * @return {@link Det} inserido, com um Prod e um Imposto dentro
     * @throws NFeConversionException
     */
    public Det complementarEInserir(String cProd, String xProd, double qCom, Double vUnCom, String uCom,
            Double qTrib, Double vUnTrib, String uTrib, Double vDesc, Double vOutro) throws NFeConversionException {
        OrderItemBean bean = new OrderItemBean();
        bean.setcProd(cProd);
        bean.setxProd(xProd);
        bean.setqCom(qCom);
        bean.setvUnCom(vUnCom);
        bean.setuCom(uCom);
        bean.setqTrib(qTrib);
        bean.setvUnTrib(vUnTrib);
        bean.setuTrib(uTrib);
        bean.setvDesc(vDesc);
        bean.setvOutro(vOutro);
        // An empty complement makes sure the bean side is never null, so only the provider's
        // result decides whether a merge happens.
        bean.setComplemento(new ComplementoProdutoBean());

        // nao deixar o complemento ser null, para simplificar: jah colocando
        // um complemento vazio, o objeto sempre vem preenchido
        return this.complementarEInserir(bean);
    }

    /**
     * Insere o bean na estrutura com o objeto Complemento dele e o {@link IComplementoProdutoProvider} informado, se houver.
     * @param bean que tera a estrutura preenchida
     * @return {@link Det} inserido
     * @throws NFeConversionException
     */
    public Det complementarEInserir(OrderItemBean bean) throws NFeConversionException {
        return this.complementarEInserir(bean, null);
    }

    /**
     * Insere o bean na estrutura com o objeto Complemento dele e o {@link IComplementoProdutoProvider} informado, se houver. Se o bean vier com -null no EXTIPI e nao houver no complemento, preenche
     * com "000" Sempre devera haver pelo menos um dos complementos. Em conflito, o do bean e
     * vencedor.
     * 
     * @param bean
     *            que tera a estrutura preenchida
     * @param infoProvider
     *            (opcional, pode ser null) 
     * @return {@link Det} inserido
     * @throws NFeConversionException
     */
    public Det complementarEInserir(OrderItemBean bean, INFCeFixedInfoProvider infoProvider) throws NFeConversionException {
        // A new Det is added to the document before the complement is looked up, so if the lookup
        // throws, an item with only nItem set is left behind and the counter has still moved on.
        Det det = doc.getEnviNFe().getNFe().getInfNFe().addNewDet();
        // Item numbers start at 1 and increase per instance, so one complementador must be used
        // per document.
        det.setNItem("" + nItem++);

        IComplementoProduto compl = obterComplementoParaOBean(bean);
        this.popular(det, compl, bean, infoProvider);
        return det;
    }

    /**
     * Usa o complemento do bean e do provider para criar o bean externo
     * {@link IComplementoProduto}
     * 
     * @param bean
     *            contendo a informacao de entrada primaria e o complemento inline
     * @return {@link IComplementoProduto} criado a partir da mescla dos dados do complemento do
     *         bean e do provider.
     * @throws NFeConversionException
     */
    IComplementoProduto obterComplementoParaOBean(OrderItemBean bean) throws NFeConversionException {
        ComplementoProdutoBean complBean = bean.getComplemento();
        // The provider is called even when the bean already has a complement, because its data
        // fills the gaps during the merge.
        IComplementoProduto complProv = provider.getComplementoProduto(bean);
        final IComplementoProduto compl;

        // When both complements exist the bean's wins field by field through mergeWith; with
        // neither the item cannot be built and conversion fails.
        if ((complBean != null) && (complProv != null)) {
            // bean tem precedencia. Vamos cria uma versao mesclada dos dois objetos
            compl = complBean.mergeWith(complProv);
        } else if (complBean != null) {
            // nao ha outra opcao, usar o complemento
            compl = complBean;
        } else if (complProv != null) {
            // ok, pegva pelo menos um dos arquivos: o do provider
            compl = complProv;
        } else {
            // sem chance de executar uma importacao com tal item, pois nem no input (item) nem no
            // provider de produto foi encontrado o complemento
            throw new NFeConversionException(MessageFormat.format("O item {0} nao tem complemento nem no bean nem no complementoProvider", bean.getcProd()));
        }

        return compl;
    }

    /**
     * Obtem a definicao de arredondamento do complemento e cria o roundingMode apropriado
     * 
     * @param compl
     *            {@link IComplementoProduto} contendo (ou nao) a informacao de arredondamento. Sera
     *            usado o objeto {@link RoundingMode} conforme instrucao "A" (HALF_UP),"B"(FLOOR)
     *            ou "C"(CEILING).
     * @return o {@link RoundingMode} correspondente, ou null se nao houver instrucao conhecida
     */
    private RoundingMode getArredondamento(IComplementoProduto compl) {
        // Returns null for an unknown or missing rounding code, so callers must handle null.
        RoundingMode roundingMode = null;
        if ("A".equalsIgnoreCase(compl.getArredondamento())) {
            roundingMode = RoundingMode.HALF_UP;
        } else if ("B".equalsIgnoreCase(compl.getArredondamento())) {
            roundingMode = RoundingMode.FLOOR;
        } else if ("C".equalsIgnoreCase(compl.getArredondamento())) {
            roundingMode = RoundingMode.CEILING;
        }
        return roundingMode;
    }

    /**
     * Faz iteracao em todas as tags Det deste documento e atualiza os campos calculados da tag
     * InfNFe/Total/ICMSTot
     * 
     */
    public void recalcularTotais() {
        // Totals come only from the items already in the document; an empty document writes zero
        // into every total.
        Det[] dets = doc.getEnviNFe().getNFe().getInfNFe().getDetArray();
        double vBC = VALOR_DOUBLE_0;
        double vICMS = VALOR_DOUBLE_0;
        double vICMSDeson = VALOR_DOUBLE_0;
        double vBCST = VALOR_DOUBLE_0;
        double vST = VALOR_DOUBLE_0;
        double vProd = VALOR_DOUBLE_0;
        double vFrete = VALOR_DOUBLE_0;
        double vSeg = VALOR_DOUBLE_0;
        double vDesc = VALOR_DOUBLE_0;
        double vII = VALOR_DOUBLE_0;
        double vIPI = VALOR_DOUBLE_0;
        double vPIS = VALOR_DOUBLE_0;
        double vCOFINS = VALOR_DOUBLE_0;
        double vOutro = VALOR_DOUBLE_0;

        double vNF;
        double vTotTribTot = VALOR_DOUBLE_0;
        double vFCP = VALOR_DOUBLE_0;

        // totalizar os itens
        for (int i = 0; i < dets.length; i++) {
            Det det = dets[i];
            Prod prod = det.getProd();
            // o total de tributos por item serve para calcular o total geral (logico)
            double vTotTribItem = VALOR_DOUBLE_0;

            // Only items with indTot 1 add to vProd; items with no indTot or another value are
            // left out of the product total but still add their discount, freight and other
            // charges.
            if (prod.getIndTot() != null) {
                if (prod.getIndTot().toString().equals(IndTot.X_1.toString())) {
                    vProd += Double.parseDouble(prod.getVProd());
                }
            }
            if (prod.isSetVFrete()) {
                vFrete += Double.parseDouble(prod.getVFrete());
            }
            if (prod.isSetVSeg()) {
                vSeg += Double.parseDouble(prod.getVSeg());
            }
            if (prod.isSetVDesc()) {
                vDesc += Double.parseDouble(prod.getVDesc());
            }
            if (prod.isSetVOutro()) {
                vOutro += Double.parseDouble(prod.getVOutro());
            }

            Imposto imp = det.getImposto();
            ICMS icms = imp.getICMS();
            double auxIcms = VALOR_DOUBLE_0;
            double auxSt = VALOR_DOUBLE_0;
            double auxDeson = VALOR_DOUBLE_0;
            double auxVFcp = VALOR_DOUBLE_0;

            // totalizar icms
            if (icms.isSetICMS00()) {
                Det.Imposto.ICMS.ICMS00 icms00 = icms.getICMS00();

                vBC += Double.parseDouble(icms00.getVBC());
                auxIcms = Double.parseDouble(icms00.getVICMS());
                if (icms00.isSetVFCP()) {
                    auxVFcp = Double.parseDouble(icms00.getVFCP());
                }
            } else if (icms.isSetICMS10()) {
                Det.Imposto.ICMS.ICMS10 icms10 = icms.getICMS10();

                vBC += Double.parseDouble(icms10.getVBC());
                auxIcms = Double.parseDouble(icms10.getVICMS());
                // ICMS10 checks for null instead of isSet; absent ST fields add nothing.
                if (icms10.getVBCST() != null) {
                    vBCST += Double.parseDouble(icms10.getVBCST());
                }
                if (icms10.getVICMSST() != null) {
                    auxSt += Double.parseDouble(icms10.getVICMSST());
                }
            } else if (icms.isSetICMS20()) {
                Det.Imposto.ICMS.ICMS20 icms20 = icms.getICMS20();

                vBC += Double.parseDouble(icms20.getVBC());
                auxIcms = Double.parseDouble(icms20.getVICMS());
                if (icms20.isSetVICMSDeson()) {
                    auxDeson += Double.parseDouble(icms20.getVICMSDeson());
                }
                if (icms20.isSetVFCP()) {
                    auxVFcp += Double.parseDouble(icms20.getVFCP());
                }
            } else if (icms.isSetICMS30()) {
                Det.Imposto.ICMS.ICMS30 icms30 = icms.getICMS30();
                // ICMS30 has no own-operation ICMS base, so only the ST base and ST value count.
                vBCST += Double.parseDouble(icms30.getVBCST());
                auxSt = Double.parseDouble(icms30.getVICMSST());
                if (icms30.isSetVICMSDeson()) {
                    auxDeson += Double.parseDouble(icms30.getVICMSDeson());
                }
            } else if (icms.isSetICMS40()) {
                Det.Imposto.ICMS.ICMS40 icms40 = icms.getICMS40();
                if (icms40.isSetVICMSDeson()) {
                    auxDeson += Double.parseDouble(icms40.getVICMSDeson());
                }
            } else if (icms.isSetICMS70()) {
                Det.Imposto.ICMS.ICMS70 icms70 = icms.getICMS70();
                vBC += Double.parseDouble(icms70.getVBC());
                auxIcms = Double.parseDouble(icms70.getVICMS());
                // ICMS70 reads its ST fields without a presence check, so a missing one makes
                // parseDouble fail.
                vBCST += Double.parseDouble(icms70.getVBCST());
                auxSt += Double.parseDouble(icms70.getVICMSST());
                if (icms70.isSetVICMSDeson()) {
                    auxDeson += Double.parseDouble(icms70.getVICMSDeson());
                }
            } else if (icms.isSetICMS90()) {
                Det.Imposto.ICMS.ICMS90 icms90 = icms.getICMS90();
                if (icms90.isSetVBC()) {
                    vBC += Double.parseDouble(icms90.getVBC());
                }
                if (icms90.isSetVICMS()) {
                    auxIcms = Double.parseDouble(icms90.getVICMS());
                }

                if (icms90.isSetVBCST()) {
                    vBCST += Double.parseDouble(icms90.getVBCST());
                }
                if (icms90.isSetVICMSST()) {
                    auxSt += Double.parseDouble(icms90.getVICMSST());
                }
                if (icms90.isSetVICMSDeson()) {
                    auxDeson += Double.parseDouble(icms90.getVICMSDeson());
                }
            }

            vICMS += auxIcms;
            vST += auxSt;
            vICMSDeson += auxDeson;
            // The relieved ICMS is subtracted from the item's tax burden, while vICMSDeson still
            // accumulates it separately.
            vTotTribItem += auxIcms + auxSt - auxDeson;
            vFCP += auxVFcp;

            // totalizar pis
            if (imp.isSetPIS()) {
                double auxPis = VALOR_DOUBLE_0;
                PIS pis = imp.getPIS();

                if (pis.isSetPISAliq()) {
                    auxPis = Double.parseDouble(pis.getPISAliq().getVPIS());
                } else if (pis.isSetPISQtde()) {
                    auxPis = Double.parseDouble(pis.getPISQtde().getVPIS());
                } else if (pis.isSetPISOutr()) {
                    // TODO enum
                    if (pis.getPISOutr().getCST() == PISOutr.CST.Enum.forString("50")) {
                        auxPis = Double.parseDouble(pis.getPISOutr().getVPIS());
                    }
                }
                // implementar getVPIS nas PISNT
                vPIS += auxPis;
                vTotTribItem += auxPis;
            }

            // totalizar cofins
            if (imp.isSetCOFINS()) {
                double auxCofins = VALOR_DOUBLE_0;
                COFINS cofins = imp.getCOFINS();

                if (cofins.isSetCOFINSAliq()) {
                    auxCofins = Double.parseDouble(cofins.getCOFINSAliq().getVCOFINS());
                } else if (cofins.isSetCOFINSQtde()) {
                    auxCofins = Double.parseDouble(cofins.getCOFINSQtde().getVCOFINS());
                } else if (cofins.isSetCOFINSOutr()) {
                    // TODO enum
                    if (cofins.getCOFINSOutr().getCST() == COFINSOutr.CST.Enum.forString("50")) {
                        auxCofins = Double.parseDouble(cofins.getCOFINSOutr().getVCOFINS());
                    }
                }
                // implementar getVCOFINS nas COFINSNT
                vCOFINS += auxCofins;
                vTotTribItem += auxCofins;
            }

            // A vTotTrib already on the item, from the complement, wins and is only added to the
            // total; otherwise the computed value is written back, so calling this twice keeps the
            // first value.
            if (det.getImposto().getVTotTrib() == null) {
                // A large ICMS relief can make the item total negative; it is clamped to zero, for
                // example ICMS 10 minus relief 15 gives 0, not -5.
                vTotTribItem = vTotTribItem >= VALOR_DOUBLE_0 ? vTotTribItem : VALOR_DOUBLE_0;
                vTotTribTot += vTotTribItem;
                det.getImposto().setVTotTrib(Numero.decimais(vTotTribItem, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
            } else {
                vTotTribTot += Double.parseDouble(det.getImposto().getVTotTrib());
            }
        }

        // vII and vIPI are never added to in this method, so they stay 0.0 here and in the written
        // totals; vNF is products minus discount plus ST, freight, insurance and other charges,
        // for example 100.00 - 5.00 + 0 + 10.00 + 0 + 2.00 = 107.00.
        vNF = vProd - vDesc + vST + vFrete + vSeg + vOutro + vII + vIPI;

        // Ok. Atualizemos os totais
        ICMSTot icmsTot = doc.getEnviNFe().getNFe().getInfNFe().getTotal().getICMSTot();
        icmsTot.setVBC(Numero.decimais(vBC, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVICMS(Numero.decimais(vICMS, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVICMSDeson(Numero.decimais(vICMSDeson, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVBCST(Numero.decimais(vBCST, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVST(Numero.decimais(vST, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVProd(Numero.decimais(vProd, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVFrete(Numero.decimais(vFrete, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVSeg(Numero.decimais(vSeg, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVDesc(Numero.decimais(vDesc, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVII(Numero.decimais(vII, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVIPI(Numero.decimais(vIPI, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVPIS(Numero.decimais(vPIS, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVCOFINS(Numero.decimais(vCOFINS, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVOutro(Numero.decimais(vOutro, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVNF(Numero.decimais(vNF, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVTotTrib(Numero.decimais(vTotTribTot, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        icmsTot.setVFCP(Numero.decimais(vFCP, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
    }

    /**
     * Popula todos os campos necessarios nas estruturas internas, usando o bean e o complemento
     * 
     * @param det
     *            a ter as propriedades preenchidas
     * @param compl
     *            com as informacoes de complemento de produto
     * @param bean
     *            com as informacoes de entrada.
     * @throws NFeConversionException
     */
    private void popular(Det det, IComplementoProduto compl, OrderItemBean bean) throws NFeConversionException {
        this.popular(det, compl, bean, null);
    }
    
    private void popular(Det det, IComplementoProduto compl, OrderItemBean bean, INFCeFixedInfoProvider infoProvider) throws NFeConversionException {

        final Prod prod;

        prod = det.addNewProd();
        prod.setCProd(bean.getcProd());

        // --
        prod.setCEAN(StringUtils.isNotBlank(compl.getcEAN()) ? compl.getcEAN() : "");
        final String xProd;
        if (StringUtils.isNotBlank(compl.getxProd())) {
            xProd = compl.getxProd();
        } else {
            xProd = bean.getxProd();
        }
        prod.setXProd(xProd);
        // With no NCM given, a placeholder of eight zeros is written.
        prod.setNCM(StringUtils.isNotBlank(compl.getNCM()) ? compl.getNCM() : "00000000");
        
        if (StringUtils.isNotBlank(compl.getCEST())) {
            prod.setCEST(compl.getCEST());
        }
        // TODO atencao. Estamos colocando um default nisso: "000"
        prod.setEXTIPI(StringUtils.isNotBlank(compl.getEXTIPI()) ? compl.getEXTIPI() : "000"); // $NON-NLS-1$
        final String cfop = compl.getCFOP();
        // CFOP is left unset when empty, so it must come from another step or the document fails
        // the schema.
        if (StringUtils.isNotEmpty(cfop)) {
            prod.setCFOP(cfop);
        }
        final String uCom;
        if (StringUtils.isNotBlank(compl.getuCom())) {
            uCom = compl.getuCom();
        } else {
            uCom = bean.getuCom();
        }
        prod.setUCom(uCom);

        final BigDecimal qCom = Numero.retornaValorBigDecimal(bean.getqCom());
        prod.setQCom(Numero.decimais(qCom, 4, ROUNDING_MODE));

        final Double vUnCom;
        // The bean's unit value wins; if both bean and complement have none the item is rejected.
        if (bean.getvUnCom() != null) {
            vUnCom = bean.getvUnCom();
        } else {
            vUnCom = compl.getvUnCom();
            if (vUnCom == null) {
                throw new NFeConversionException("Valor unitario do produto nao presente no bean nem no complementador: " + xProd); // $NON-NLS-1$
            }
        }
        // Unit values keep 10 decimal places and quantities 4, so rounding happens only on the
        // item total.
        prod.setVUnCom(Numero.decimais(vUnCom, 10, ROUNDING_MODE));

        // vProd is unit value times commercial quantity before rounding, for example 3.333 x 3 =
        // 9.999, stored as 10.00.
        final BigDecimal vProd = Numero.retornaValorBigDecimal(vUnCom).multiply(qCom);
        prod.setVProd(Numero.decimais(vProd, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));

        prod.setCEANTrib(StringUtils.isNotBlank(compl.getcEANTrib()) ? compl.getcEANTrib() : ""); // $NON-NLS-1$

        final String uTrib;
        // Unlike uCom, the bean's taxable unit wins over the complement's, and falls back to the
        // commercial unit.
        if (bean.getuTrib() != null) {
            uTrib = bean.getuTrib();
        } else if (compl.getuTrib() != null) {
            uTrib = compl.getuTrib();
        } else {
            uTrib = uCom;
        }
        prod.setUTrib(uTrib);

        BigDecimal qTrib = Numero.retornaValorBigDecimal(bean.getqTrib());
        // A missing taxable quantity falls back to the commercial quantity.
        if (qTrib == null) {
            qTrib = qCom;
        }
        prod.setQTrib(Numero.decimais(qTrib, 4, ROUNDING_MODE));

        final Double vUnTrib;

        if (bean.getvUnTrib() != null) {
            vUnTrib = bean.getvUnTrib();
        } else if (compl.getvUnTrib() != null) {
            vUnTrib = compl.getvUnTrib();
        } else {
            vUnTrib = vUnCom;
        }
        prod.setVUnTrib(Numero.decimais(vUnTrib, 10, ROUNDING_MODE));

        /*
         * preenchimento dos descontos: complemento possui um desconto total. ele tem precedencia
         * maxima. bean possui um vDesc total do item. esse eh usado caso o complemento nao possua o
         * valor do desconto total. complemento possui um vDesc unitario. esse eh o ultimo a ser
         * usado. ele esta sendo multiplicado pelo qCom para obter o desconto para todo o item.
         */
        if (compl.getDescTot() != null) {
            prod.setVDesc(Numero.decimais(compl.getDescTot(), QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        } else if (bean.getvDesc() != null) {
            prod.setVDesc(Numero.decimais(bean.getvDesc(), QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        } else if (compl.getvDesc() != null) {
            final BigDecimal vDesc = Numero.retornaValorBigDecimal(compl.getvDesc()).multiply(qCom);
            prod.setVDesc(Numero.decimais(vDesc, QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        }

        // vFrete vem somente do bean
        final Double vFrete = bean.getvFrete();
        if (vFrete != null) {
            prod.setVFrete(Numero.decimais((vFrete), QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        }

        if (bean.getvOutro() != null) {
            prod.setVOutro(Numero.decimais(bean.getvOutro(), QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        } else if (compl.getvOutro() != null) {
            prod.setVOutro(Numero.decimais(compl.getvOutro(), QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        }

        // With no indTot in the complement the item defaults to 1, so it counts in the product
        // total.
        prod.setIndTot(IndTot.Enum.forString(compl.getIndTot() != null ? compl.getIndTot().toString() : "1"));

        if (StringUtils.isNotBlank(compl.getIndEscala())) {
            prod.setIndEscala(TNFe.InfNFe.Det.Prod.IndEscala.Enum.forString(compl.getIndEscala()));
        }
        if (StringUtils.isNotBlank(compl.getCNPJFab())) {
            prod.setCNPJFab(compl.getCNPJFab());
        }
        // The complement's cBenef wins; the fixed info provider is only a fallback and may be
        // null.
        String cBenef = compl.getcBenef();
        if (StringUtils.isNotBlank(cBenef)) {
            prod.setCBenef(cBenef);
        } else if (infoProvider != null) {
            String infoCBenef = infoProvider.getcBenef();
            if (StringUtils.isNotBlank(infoCBenef)) {
                prod.setCBenef(infoCBenef);
            }
        }

        final Imposto imposto = det.addNewImposto();

        // A vTotTrib preset here makes recalcularTotais keep it instead of computing one.
        if (compl.getVTotTrib() != null) {
            imposto.setVTotTrib(Numero.decimais(compl.getVTotTrib(), QUANTIDADE_CASAS_DECIMAIS, ROUNDING_MODE));
        }

        // info adicional do produto: tem no complemento
        if (StringUtils.isNotBlank(compl.getInfAdProd())) {
            det.setInfAdProd(compl.getInfAdProd());
        }

        if (bean.getgCred() != null) {
            for (OrderGCredBean g : bean.getgCred()) {
                GCred gCred = prod.addNewGCred();
                gCred.setCCredPresumido(g.getcCredPresumido());
                gCred.setPCredPresumido(g.getpCredPresumido());
                gCred.setVCredPresumido(g.getvCredPresumido());
            }
        }

        // Fuel data is added only when the bean carries it, before the taxes are filled.
        this.complementarCombustivel(prod, bean);

        // complementar icms. o ICMS eh obrigatorio. mesmo que que zerado, precisa entrar
        ComplementadorICMSProduto.complementar(det, compl, vProd, ROUNDING_MODE);

        // Complementador PIS
        ComplementadorPISProduto.complementar(det, compl, ROUNDING_MODE);

        // Complementador cofins
        ComplementadorCofinsProduto.complementar(det, compl, ROUNDING_MODE);
    }

    private void complementarCombustivel(Prod prod, OrderItemBean bean) {
        if (bean.getCombustivelBean() == null) {
            return;
        }
        final CombustivelBean combustivelBean = bean.getCombustivelBean();
        final Comb comb = prod.addNewComb();
        // cProdANP is required once fuel data is present; a null value throws here.
        comb.setCProdANP(combustivelBean.getcProdANP().toString());
        // percentuais de GLP e gas natural (4 casas decimais), quando informados
        if (combustivelBean.getpMixGN() != null) {
            comb.setPMixGN(Numero.decimais(combustivelBean.getpMixGN(), 4));
        }

        if (StringUtils.isNotBlank(combustivelBean.getDescANP())) {
            comb.setDescANP(combustivelBean.getDescANP());
        }
        if (combustivelBean.getpGLP() != null) {
            comb.setPGLP(Numero.decimais(combustivelBean.getpGLP(), 4));
        }
        if (combustivelBean.getpGNn() != null) {
            comb.setPGNn(Numero.decimais(combustivelBean.getpGNn(), 4));
        }
        if (combustivelBean.getpGNi() != null) {
            comb.setPGNi(Numero.decimais(combustivelBean.getpGNi(), 4));
        }
        if (combustivelBean.getvPart() != null) {
            comb.setVPart(Numero.decimais(combustivelBean.getvPart(), QUANTIDADE_CASAS_DECIMAIS));
        }
        if (combustivelBean.getCODIF() != null) {
            comb.setCODIF(combustivelBean.getCODIF().toString());
        }
        if (combustivelBean.getqTemp() != null) {
            comb.setQTemp(Numero.decimais(combustivelBean.getqTemp(), 4));
        }

        // UFCons must be a valid state code; forString returns null for an unknown one.
        comb.setUFCons(TUf.Enum.forString(combustivelBean.getUFCons()));

        // The meter reading group is added only when a nozzle number exists; tank and both
        // readings are then required.
        if (combustivelBean.getnBico() != null) {
            final Encerrante encerrante = comb.addNewEncerrante();
            encerrante.setNBico(combustivelBean.getnBico().toString());

            if (combustivelBean.getnBomba() != null) {
                encerrante.setNBomba(combustivelBean.getnBomba().toString());
            }

            encerrante.setNTanque(combustivelBean.getnTanque().toString());
            encerrante.setVEncIni(Numero.decimais(combustivelBean.getvEncIni(), 3));
            encerrante.setVEncFin(Numero.decimais(combustivelBean.getvEncFin(), 3));
        }

        // CIDE is added only when its base quantity exists; rate and value are then required.
        if (combustivelBean.getqBCProd() != null) {
            final CIDE cide = comb.addNewCIDE();
            cide.setQBCProd(Numero.decimais(combustivelBean.getqBCProd(), 4));
            cide.setVAliqProd(Numero.decimais(combustivelBean.getvAliqProd(), 4));
            cide.setVCIDE(Numero.decimais(combustivelBean.getvCIDE(), QUANTIDADE_CASAS_DECIMAIS));
        }
    }

    /**
     * Unboxes cst, so a null CST throws NullPointerException; only CST values 4 through 9 count as
     * non-taxed PIS/COFINS.
     */
    protected static boolean isPisOuCofinsNt(Integer cst) {
		switch (cst) {
		case CST_4:
		case CST_5:
		case CST_6:
		case CST_7:
		case CST_8:
		case CST_9:
			return true;
		default:
			return false;
		}
	}

}
