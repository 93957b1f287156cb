/*
 * Converts a pipe-delimited simplified TXT message into an OOBJ XML string for an NFC-e or NF-e
 * model. preConverterParaString normalizes the raw content with a configured field map and reads
 * it group by group into one OrderBean: IDE, DEST with ENDERDEST, PROD with GCRED and fuel groups,
 * TRA, PAG, INT, TOTAD and OBS. It then hands that bean to a PerifericoOrderConverter, created on
 * first use, and serializes the resulting EnviNFeDocument. Small helpers turn blank fields into
 * null and other fields into trimmed typed values, while payment and observation groups are
 * validated and raise ConversaoException on bad input. Several protected hooks are empty here so
 * that a subclass can map extra fields.
 */
package br.com.zenmeren.me.recepcao.txtsimplificado;

import br.com.zenmeren.conversor.txt.ConversorTxtUtil;
import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_PAGAMENTO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.orderprocessor.PerifericoOrderConverter;
import br.com.zenmeren.me.orderprocessor.complementadores.ComplementoProdutoBean;
import br.com.zenmeren.me.orderprocessor.model.CombustivelBean;
import br.com.zenmeren.me.orderprocessor.model.InformacaoAdicionalTotalBean;
import br.com.zenmeren.me.orderprocessor.model.OrderBean;
import br.com.zenmeren.me.orderprocessor.model.OrderDestinataryBean;
import br.com.zenmeren.me.orderprocessor.model.OrderGCredBean;
import br.com.zenmeren.me.orderprocessor.model.OrderItemBean;
import br.com.zenmeren.me.orderprocessor.model.OrderPaymentBean;
import br.com.zenmeren.me.orderprocessor.nfeconvert.AbstractOrderToNFCeConverter;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.config.ConfigPool;

import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

import static br.com.zenmeren.me.recepcao.txtsimplificado.ConstantesPosicionaisTxtSimplificado.*;

/**
 * O conversor de TXT Simplificado &gt; XML OOBJ.
 * <p>
 * Faz a convers&atilde;o do arquivo em formato texto simplificado para XML
 * <b>OOBJ</b>.
 * <p>
 *
 */
public class PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10 extends AbstractPreConversorEnvioBase {

    /**
     * Used for converter start-up failures and to log each converted XML.
     */
    private static final Logger LOG = Logger.getLogger(PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10.class);

    /** No caso de ser pagamento com cart&atilde;o, Nem CNPJ nem NSU =2. */
    private static final int TP_INTEGRA_CARTAO_SEM_INFO = 2;

    /**
     * Key of a contributor observation, compared ignoring case. Its text moves to the message
     * metadata as the order number instead of becoming an observation.
     */
    private static final String OBS_CONTRIB_NUMERO_PEDIDO = "numeroPedido";

    /**
     * Configuration name handed to ConfigPool.getConfig. The field map it yields drives both the
     * strict normalization and the tolerant normalization of the TXT.
     */
    private static final String MAPA_DE_CAMPOS_TXT_SIMPLIFICADO = "map-campos-txtsimpl-V3_10";

    /**
     * Observation type codes. The OBS tipo field must equal one of them exactly, because it is
     * neither trimmed nor compared ignoring case.
     */
    private static final String TIPO_OBSERVACAO_FISCO = "F";

    private static final String TIPO_OBSERVACAO_CONTRIBUINTE = "C";

    /**
     * The value a flag field must parse to for validarPreenchimentoTrueOuFalse to return true.
     * Blank or any other integer counts as false.
     */
    private static final int TRUE_INTEGER = 1;

    /**
     * Created by getConverter on the first conversion and then reused for every later message this
     * instance converts.
     */
    private PerifericoOrderConverter converter;

    /**
     * Passed to convertToNFe as the station identifier. It stays null unless setStationId is
     * called before conversion.
     */
    private String stationId;

    /**
     * Defaults to NFC-e. Only the two-argument constructor can replace it, and a null passed there
     * keeps this default.
     */
    private MODELO_ME modeloDocumento = MODELO_ME.NFCE;

    /**
     * Kept in step with modeloDocumento by the two-argument constructor. getVersaoME and
     * isCompativel both report this value.
     */
    private VERSAO_ME versao = VERSAO_ME.NFCE_3_10;

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * Keeps the NFC-e model and NFCE_3_10 version and does not touch the validation flag.
     */
    public PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10() {

    }

    /**
     * Keeps the default model and version and only forwards the validation flag to the base class
     * setter.
     */
    public PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10(boolean fazerValidacao) {
        setFazerValidacaoAntes(fazerValidacao);
    }

    public PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10(MODELO_ME modeloDocumento, boolean fazerValidacao) {
        // Delegating first sets the validation flag; the model and version are settled afterwards.
        this(fazerValidacao);
        if (modeloDocumento != null) {
            this.modeloDocumento = modeloDocumento;
        }
        // The version follows the final model. An NF-e model gives NFE_3_10, while null or NFC-e
        // gives NFCE_3_10.
        this.versao = this.modeloDocumento.isNfe() ? VERSAO_ME.NFE_3_10 : VERSAO_ME.NFCE_3_10;
    }

    /**
     * Retorna o conversor desta inst&acirc;ncia, criando-o na primeira
     * chamada.
     *
     * @param order
     *            Order bean para verificar a filial.
     * @return o conversor.
     */
    private AbstractOrderToNFCeConverter<String, UCpfCnpj> getConverter(OrderBean<String, UCpfCnpj> order) {
        // The enterprise id of the first order seen decides the converter. Later orders reuse it
        // even when their emitter CNPJ differs.
        if (converter == null) {
            try {
                converter = new PerifericoOrderConverter(order.getEnterpriseId(), modeloDocumento);
            } catch (ConfigurationException | FileNotFoundException e) {
                // Configuration or file failures are logged and rethrown unchecked. They are not
                // among the exceptions that preConverterParaString turns into rejections.
                LOG.error("Falha ao iniciar o converter", e);
                throw new IllegalStateException(e);
            }
        }
        return converter;
    }

    @Override
    protected String preConverterParaString(EMensagemCrua emsg, EConteudoCustomizado ecustom)
            throws ConversaoException {

        // All mapping and conversion run inside one try. File, conversion and null-pointer
        // failures therefore become a rejection that carries whatever note number and series can
        // still be read.
        try {

            // Strict reader. A FalhaArquivoException here goes to the tolerant retry in the first
            // catch.
            LeitorTextoDelimitado leitor = getLeitor(emsg);

            OrderBean<String, UCpfCnpj> bean = new OrderBean<String, UCpfCnpj>();
            // The batch id of the raw message becomes the order id. An invalid batch id raises
            // IDLoteInvalidoException, which the last catch handles.
            bean.setOrderId(ConversorUtil.getInstance().getIdLote(emsg).toString());
            bean.setModeloDocumento(modeloDocumento);

            // IDE must be mapped first because it sets enterpriseId, which both the environment
            // lookup and getConverter use. DEST, TRA, INT and TOTAD are optional single groups,
            // while PROD, PAG and OBS are read repeatedly.
            mapearIde(leitor, bean);
            mapearDestinatario(leitor, bean);
            mapearProdutos(leitor, bean);
            mapearTransporte(leitor, bean);
            mapearPagamento(leitor, bean);
            mapearIntermediador(leitor, bean);
            mapearTotAd(leitor, bean);
            // Observations can also write the order number into the message metadata, so the meta
            // message is passed in.
            mapearObservacoes(leitor, bean, emsg.getMetaMensagem());

            // The environment type comes from the configuration for the emitter CNPJ mapped from
            // IDE.
            bean.setTipoAmbiente(ConfigFactoryDelegate.getInstance(bean.getEnterpriseId(), true).getAmbiente());
            bean.setAcionadoContingenciaIncremental(emsg.getMetaMensagem().isAcionadaContingenciaIncremental());

            // The first call here creates the shared converter from this bean's enterprise id.
            EnviNFeDocument documentoEnvi = getConverter(bean).convertToNFe(this.stationId, bean);

            String convertido = XmlBeanUtil.xmlText(documentoEnvi);
            LOG.info("XML Oobj convertido: \r\n" + convertido);
            return convertido;

        } catch (FalhaArquivoException | NFeConversionException | NullPointerException e) {
            try {
                // Re-reads the same content with the tolerant normalizer, only to recover
                // identification data for the rejection.
                LeitorTextoDelimitado leitor = getLeitorEsperandoInconsistencia(emsg);
                OrderBean<String, UCpfCnpj> bean = new OrderBean<String, UCpfCnpj>();
                // Only IDE is mapped here. nNF and serie become the number and series of the
                // rejection, and a missing number is passed as null.
                mapearIde(leitor, bean);

                throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), e.getMessage(),
                        e, bean.getnNF() != null ? bean.getnNF().toString() : null, bean.getSerie(),
                        this.modeloDocumento.getCodigoModeloAsInteger());

            } catch (FalhaArquivoException e1) {
                // If even the tolerant read fails, the rejection carries only the message and
                // cause, with no number or series.
                throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                        e1.getMessage(), e1);
            }

        } catch (IDLoteInvalidoException e) {
            // The rejection is built only from the invalid id, without the original exception.
            throw new ConversaoException(MensagemBuilder.mensagemRejeicaoLoteIDInvalidoOobj(e.getIdLote()));
        }
    }

    protected LeitorTextoDelimitado getLeitor(EMensagemCrua emsg) throws FalhaArquivoException {
        // Normalization gets the literal "|" separator plus the configured field map, and the
        // reader then gets the escaped form "\\|".
        String txt = ConversorTxtUtil.normalizarTxt(emsg.getConteudo(), "|",
                ConfigPool.getConfig(MAPA_DE_CAMPOS_TXT_SIMPLIFICADO));
        return new LeitorTextoDelimitado(txt, "\\|");
    }

    protected LeitorTextoDelimitado getLeitorEsperandoInconsistencia(EMensagemCrua emsg)
            throws FalhaArquivoException {
        // Same as getLeitor but uses the tolerant normalizer. It is called only on the failure
        // path, to recover IDE data.
        String txt = ConversorTxtUtil.normalizarTxtEsperandoInconsistencia(emsg.getConteudo(), "|",
                ConfigPool.getConfig(MAPA_DE_CAMPOS_TXT_SIMPLIFICADO));
        return new LeitorTextoDelimitado(txt, "\\|");
    }

    private ConversaoException newConversaoException(String msg) {
        // Wraps a detail text in the standard TXT-to-OOBJ rejection. The payment validations use
        // it.
        return new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(), msg);
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFCE_TXT_SIMPLIFICADO;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_XML_OOBJ;
    }

    @Override
    public VERSAO_ME getVersaoME() {
        return this.versao;
    }

    @Override
    protected boolean suportaValidacao() {
        // Reports no validation support, whatever flag the constructors set.
        return false;
    }

    void mapearIde(LeitorTextoDelimitado leitor, OrderBean<String, UCpfCnpj> bean) {

        // With no IDE group nothing is set, so enterpriseId, nNF and serie stay null.
        LeitorTextoDelimitado.Grupo ide = leitor.getGrupo("IDE");
        if (ide == null) {
            return;
        }

        String campo = ide.getCampo(GRUPO_IDE_CNPJ_EMITENTE);

        // A blank CNPJ leaves enterpriseId unset instead of building a UCpfCnpj from it.
        if (StringUtils.isNotBlank(campo)) {
            bean.setEnterpriseId(new UCpfCnpj(campo));
        }

        // A blank number or series becomes null. For example, " 123 " gives 123, while non-numeric
        // text throws NumberFormatException.
        bean.setnNF(getIntegerOrNull(ide.getCampo(GRUPO_IDE_NUMERO_NOTA_FISCAL)));

        bean.setSerie(getIntegerOrNull(ide.getCampo(GRUPO_IDE_SERIE)));

        campo = ide.getCampo(GRUPO_IDE_TIPO_IMPRESSAO);
        // The print type code is trimmed and parsed, so " 4 " becomes fromCode(4). A blank field
        // leaves the print type unset.
        if (StringUtils.isNotBlank(campo)) {
            bean.setPrintType(OrderBean.PRINT_TYPE.fromCode(Integer.parseInt(campo.trim())));
        }

        // Text fields are stored trimmed, and blank ones are stored as null.
        bean.setPdvId(getStringOrNull(ide.getCampo(GRUPO_IDE_ID_PDV)));

        bean.setInfCpl(getStringOrNull(ide.getCampo(GRUPO_IDE_INFORMACAO_COMPLEMENTAR)));

        bean.setIndPres(getStringOrNull(ide.getCampo(GRUPO_IDE_IND_PRES)));

        bean.setIndIntermed(getStringOrNull(ide.getCampo(GRUPO_IDE_IND_INTERMED)));

        // A hook that is empty in this class, so no change value is mapped here.
        setvTroco(ide, bean);
    }

    void mapearTotAd(LeitorTextoDelimitado leitor, OrderBean<String, UCpfCnpj> bean) {
        // Without a TOTAD group the order gets no additional-total bean at all.
        LeitorTextoDelimitado.Grupo totad = leitor.getGrupo("TOTAD");
        if (totad == null) {
            return;
        }

        InformacaoAdicionalTotalBean infAdTot = new InformacaoAdicionalTotalBean();
        // The bean is attached before it is filled. A blank discount or surcharge field stays
        // null.
        bean.setInformacaoAdicionalDoTotal(infAdTot);
        infAdTot.setvDescSubtot(getDoubleOrNull(totad.getCampo(GRUPO_TOTAD_VDESC_SUBTOT)));
        infAdTot.setvAcresSubtot(getDoubleOrNull(totad.getCampo(GRUPO_TOTAD_VACRES_SUBTOT)));

    }

    void mapearObservacoes(LeitorTextoDelimitado leitor, OrderBean<String, UCpfCnpj> bean, EMetaMensagem eMetaMensagem)
            throws ConversaoException {
        LeitorTextoDelimitado.Grupo obs;
        // Consumes every OBS group. Each needs a non-blank type, and xcampo and xtexto become
        // empty strings rather than null when blank.
        while ((obs = leitor.getProximoGrupo("OBS")) != null) {
            String tipo = obs.getCampo(GRUPO_OBS_TIPO);
            if (StringUtils.isBlank(tipo)) {
                throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                        "O campo 'tipo' do grupo OBS é obrigatório e não foi informado.");
            }

            String xcampo = StringUtils.trimToEmpty(obs.getCampo(GRUPO_OBS_XCAMPO));
            String xtexto = StringUtils.trimToEmpty(obs.getCampo(GRUPO_OBS_XTEXTO));

            // The type is matched exactly, so "c" or " C" fall to the invalid-type rejection.
            if (tipo.equals(TIPO_OBSERVACAO_CONTRIBUINTE)) {
                // For example, xcampo "NUMEROPEDIDO" with text "123" sets the meta message order
                // number to "123" and adds no contributor observation.
                if (OBS_CONTRIB_NUMERO_PEDIDO.equalsIgnoreCase(xcampo)) {
                    eMetaMensagem.setNumeroPedido(xtexto);
                    continue;
                }
                // Stored under the trimmed xcampo. An empty xcampo becomes an empty key.
                bean.getObsCont().put(xcampo, xtexto);
            } else if (tipo.equals(TIPO_OBSERVACAO_FISCO)) {
                bean.getObsFisco().put(xcampo, xtexto);
            } else {
                // Any other type aborts the whole conversion, with a message listing the two
                // accepted codes.
                throw new ConversaoException(MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                        "O valor '" + tipo + "' do campo 'tipo' do grupo OBS não é válido (valores válidos: '"
                                + TIPO_OBSERVACAO_CONTRIBUINTE + "' e '" + TIPO_OBSERVACAO_FISCO + "').");
            }
        }

    }

    private void mapearDestinatario(LeitorTextoDelimitado leitor, OrderBean<String, UCpfCnpj> bean) {
        // Without DEST the order has no recipient bean, and ENDERDEST is not read either.
        LeitorTextoDelimitado.Grupo dest = leitor.getGrupo("DEST");
        if (dest == null) {
            return;
        }

        OrderDestinataryBean destbean = new OrderDestinataryBean();
        bean.setDest(destbean);

        String campo = dest.getCampo(GRUPO_DEST_CNPJ_DEST);

        // CNPJ and CPF are each trimmed and set only when not blank. Both are set if both fields
        // are filled.
        if (StringUtils.isNotBlank(campo)) {
            destbean.setCNPJ(new UCpfCnpj(campo.trim()));
        }

        campo = dest.getCampo(GRUPO_DEST_CPF_DEST);

        if (StringUtils.isNotBlank(campo)) {
            destbean.setCPF(new UCpfCnpj(campo.trim()));
        }

        destbean.setIdEstrangeiro(getStringOrNull(dest.getCampo(GRUPO_DEST_ID_ESTRANGEIRO)));

        destbean.setxNome(getStringOrNull(dest.getCampo(GRUPO_DEST_XNOME)));

        destbean.setIE(getStringOrNull(dest.getCampo(GRUPO_DEST_INSCRICAO_ESTADUAL)));

        destbean.setISUF(getStringOrNull(dest.getCampo(GRUPO_DEST_IS_UF)));

        destbean.setEmail(getStringOrNull(dest.getCampo(GRUPO_DEST_EMAIL)));

        // Parsed as an integer; blank gives null.
        destbean.setIndIEDest(getIntegerOrNull(dest.getCampo(GRUPO_DEST_IND_IE_DEST)));

        destbean.setIMDest(getStringOrNull(dest.getCampo(GRUPO_DEST_INSCRICAO_MUNICIPAL)));

        // The address goes into the same recipient bean and is read only when DEST exists.
        preencherGrupoEnderecoDestinatario(leitor, destbean);
    }

    private void preencherGrupoEnderecoDestinatario(LeitorTextoDelimitado leitor, OrderDestinataryBean destbean) {
        // Without ENDERDEST all address fields stay null.
        LeitorTextoDelimitado.Grupo ender = leitor.getGrupo("ENDERDEST");
        if (ender == null) {
            return;
        }

        destbean.setXLgr(getStringOrNull(ender.getCampo(GRUPO_ENDERDEST_XLOGR)));

        destbean.setNro(getStringOrNull(ender.getCampo(GRUPO_ENDERDEST_NUMERO)));

        destbean.setXCpl(getStringOrNull(ender.getCampo(GRUPO_ENDERDEST_XCOMPLEMENTO)));
        destbean.setXBairro(getStringOrNull(ender.getCampo(GRUPO_ENDERDEST_XBAIRRO)));
        // Municipality and country codes are parsed as integers, and blank gives null.
        destbean.setCMun(getIntegerOrNull(ender.getCampo(GRUPO_ENDERDEST_CODIGO_MUNICIPIO)));
        destbean.setXMun(getStringOrNull(ender.getCampo(GRUPO_ENDERDEST_XMUNICIPIO)));

        String campo = ender.getCampo(GRUPO_ENDERDEST_UF);
        // The trimmed field goes to UF.fromSigla, so " SP " is passed as "SP". A blank field
        // leaves it unset.
        if (StringUtils.isNotBlank(campo)) {
            destbean.setUf(UF.fromSigla(campo.trim()));
        }

        destbean.setCEP(getStringOrNull(ender.getCampo(GRUPO_ENDERDEST_CEP)));
        destbean.setcPais(getIntegerOrNull(ender.getCampo(GRUPO_ENDERDEST_CODIGO_PAIS)));
        destbean.setxPais(getStringOrNull(ender.getCampo(GRUPO_ENDERDEST_X_PAIS)));
        destbean.setFone(getStringOrNull(ender.getCampo(GRUPO_ENDERDEST_FONE)));
    }

    /**
     * Mapeia o grupo TRA (modalidade do frete e documento do transporte).
     *
     */
    void mapearTransporte(LeitorTextoDelimitado leitor, OrderBean<String, UCpfCnpj> bean) {
        // Without TRA, freight mode and transport document stay null.
        LeitorTextoDelimitado.Grupo transporte = leitor.getGrupo("TRA");
        if (transporte == null) {
            return;
        }

        // Both values are kept as trimmed strings, and their codes are not checked here.
        bean.setModFrete(getStringOrNull(transporte.getCampo(GRUPO_TRANSPORTE_MOD_FRETE)));
        bean.setTransporteDocumento(getStringOrNull(transporte.getCampo(GRUPO_TRANSPORTE_DOCUMENTO)));
    }

    void mapearPagamento(LeitorTextoDelimitado leitor, OrderBean<String, UCpfCnpj> bean) throws ConversaoException {

        LeitorTextoDelimitado.Grupo pag;
        // Each PAG group yields one payment appended to the order in file order. It is appended
        // before validation, and any failed check aborts the whole conversion.
        while ((pag = leitor.getProximoGrupo("PAG")) != null) {
            OrderPaymentBean pagbean = new OrderPaymentBean();

            bean.getPags().add(pagbean);

            // tPag must be all digits after trimming, so " 03 " gives 3. Blank, "3a" or "-1" raise
            // a rejection, and a digit string too large for int throws NumberFormatException.
            Integer tipoPagamento = parseIntObrigatorio(pag.getCampo(GRUPO_PAGAMENTO_TIPO_PAGAMENTO),
                    "Não foi informado um tipo de pagamento válido (tPag): '{0}'");
            pagbean.settPag(tipoPagamento);

            String valorPagamento = pag.getCampo(GRUPO_PAGAMENTO_VALOR_PAGAMENTO);
            // vPag must pass NumberUtils.isNumber, so null or blank fail. "25.90" is then stored
            // as 25.9.
            if (!NumberUtils.isNumber(valorPagamento)) {
                throw newConversaoException("Não foi informado um valor de pagamento válido (vPag):" + valorPagamento);
            }

            pagbean.setvPag(Double.parseDouble(valorPagamento));

            // Only the credit card, debit card, food voucher and meal voucher codes require card
            // data.
            if (tipoDePagamentoEhCartao(tipoPagamento)) {

                mapearPagamentoCartao(pag, pagbean);

            }

            // Copied raw, without the trimming or blank-to-null handling of getStringOrNull.
            pagbean.setxPag(pag.getCampo(GRUPO_PAGAMENTO_DESCRICAO_XPAG));
            pagbean.setdPag(pag.getCampo(GRUPO_PAGAMENTO_D_PAG));
            pagbean.setCnpjPag(pag.getCampo(GRUPO_PAGAMENTO_CNPJ_PAG));
            pagbean.setUfPag(pag.getCampo(GRUPO_PAGAMENTO_UF_PAG));

        }

    }

    void mapearIntermediador(LeitorTextoDelimitado leitor, OrderBean<String, UCpfCnpj> bean) {
        // Without INT both intermediary fields stay null.
        LeitorTextoDelimitado.Grupo intermediador = leitor.getGrupo("INT");
        if (intermediador == null) {
            return;
        }

        bean.setIntermediadorCnpj(getStringOrNull(intermediador.getCampo(GRUPO_INTERMEDIADOR_DOCUMENTO)));
        bean.setIntermediadorIdentificacao(getStringOrNull(intermediador.getCampo(GRUPO_INTERMEDIADOR_IDENTIFICACAO)));
    }

    private void mapearPagamentoCartao(LeitorTextoDelimitado.Grupo pag, OrderPaymentBean pagbean)
            throws ConversaoException {
        String tpIntegra = pag.getCampo(GRUPO_PAGAMENTO_TP_INTEGRA);

        // isDigits rejects null, blank and signed text, so a card payment without a numeric
        // tpIntegra is rejected.
        if (!NumberUtils.isDigits(tpIntegra)) {
            throw newConversaoException("Tipo de pagamento cartao recebeu TP_INTEGRA incorreto: " + tpIntegra);
        }

        String codigoCredenciadora = pag.getCampo(GRUPO_PAGAMENTO_CODIGO_CREDENCIADORA);
        // The accrediting code is stored untrimmed and only when not blank.
        if (StringUtils.isNotBlank(codigoCredenciadora)) {
            pagbean.setCodigoCredenciadora(codigoCredenciadora);
        }

        pagbean.setTpIntegra(Integer.parseInt(tpIntegra));

        // Besides the values named below, the receiver CNPJ and terminal id are also skipped in
        // this case.
        if (pagbean.getTpIntegra() == TP_INTEGRA_CARTAO_SEM_INFO) {
            // sem info: CNPJ, bandeira e NSU nao sao exigidos.
            return;
        }

        // All three required values are checked before any is stored, so a rejection leaves none
        // of them on the payment.
        String cnpj = pag.getCampo(GRUPO_PAGAMENTO_CNPJ_CARTAO);
        if (StringUtils.isBlank(cnpj)) {
            throw newConversaoException("Tipo de pagamento cartao CNPJ do cartao invalido");
        }

        String tipoBandeira = pag.getCampo(GRUPO_PAGAMENTO_TIPO_BANDEIRA);
        if (!NumberUtils.isNumber(tipoBandeira)) {
            throw newConversaoException("Tipo de pagamento cartao recebeu tipo de bandeira invalido: " + tipoBandeira);
        }

        String nsu = pag.getCampo(GRUPO_PAGAMENTO_CODIGO_AUTENTICACAO);
        if (StringUtils.isBlank(nsu)) {
            throw newConversaoException("Tipo de pagamento cartao recebeu NSU invalido");
        }

        // The CNPJ is trimmed. The NSU and the optional receiver CNPJ and terminal id are stored
        // raw.
        pagbean.setCnpjCartao(new UCpfCnpj(cnpj.trim()));
        pagbean.settBand(Integer.parseInt(tipoBandeira));
        pagbean.setcAut(nsu);
        pagbean.setCnpjReceb(pag.getCampo(GRUPO_PAGAMENTO_CNPJ_RECEB));
        pagbean.setIdTermPag(pag.getCampo(GRUPO_PAGAMENTO_ID_TERM_PAG));
    }

    /**
     * Verifica se um pagamento &eacute; do tipo cart&atilde;o ou vale.
     *
     * @param tipoDePagamento
     *            O tipo de pagamento segundo a tabela do SEFAZ.
     * @return {@code true} se o tipo de pagamento for de cart&atilde;o ou
     *         vale.
     */
    private boolean tipoDePagamentoEhCartao(int tipoDePagamento) {

        // Compares against the codes of four TIPO_PAGAMENTO constants. Every other code, including
        // unknown ones, counts as not card.
        return TIPO_PAGAMENTO.CARTAO_CREDITO.getTipo() == tipoDePagamento
                || TIPO_PAGAMENTO.CARTAO_DEBITO.getTipo() == tipoDePagamento
                || TIPO_PAGAMENTO.VALE_ALIMENTACAO.getTipo() == tipoDePagamento
                || TIPO_PAGAMENTO.VALE_REFEICAO.getTipo() == tipoDePagamento;
    }

    void mapearProdutos(LeitorTextoDelimitado leitor, OrderBean<String, UCpfCnpj> bean) throws FalhaArquivoException {
        LeitorTextoDelimitado.Grupo grupoProd;
        // Each PROD group becomes one item, and its layout is decided per group. A file can
        // therefore mix full and minimal products.
        while ((grupoProd = leitor.getProximoGrupo("PROD")) != null) {
            OrderItemBean item = new OrderItemBean();
            if (isTxtSimplificado(grupoProd)) {
                mapearProdutosTxtSimplificado(grupoProd, item);
                // GCRED groups are read right after a full-layout PROD group and attach to that
                // item. Minimal-layout items get none.
                mapearGCred(leitor, item);
            } else {
                mapearProdutosLayoutMinimo(grupoProd, item);
            }
            // Fuel groups are checked after every product, whatever its layout.
            preencherCombustiveis(item, leitor);
            bean.addItem(item);
        }
    }

    /**
     * Mapeia os grupos GCRED consecutivos do item.
     * 
     * @param leitor LeitorTextoDelimitado
     * @param item OrderItemBean
     */
    private void mapearGCred(LeitorTextoDelimitado leitor, OrderItemBean item) {
        // The item always receives a list, empty when no GCRED group follows.
        List<OrderGCredBean> gCredList = new ArrayList<OrderGCredBean>();
        LeitorTextoDelimitado.Grupo grupoGCred;
        // Loops until getProximoGrupoConsecutivo returns null, adding one bean per GCRED group.
        while ((grupoGCred = leitor.getProximoGrupoConsecutivo("GCRED")) != null) {
            OrderGCredBean gCredBean = new OrderGCredBean();
            // Values are copied as raw strings, with no trimming or parsing.
            gCredBean.setcCredPresumido(grupoGCred.getCampo(GRUPO_GCRED_C_CRED_PRESUMIDO));
            gCredBean.setpCredPresumido(grupoGCred.getCampo(GRUPO_GCRED_P_CRED_PRESUMIDO));
            gCredBean.setvCredPresumido(grupoGCred.getCampo(GRUPO_GCRED_V_CRED_PRESUMIDO));
            gCredList.add(gCredBean);
        }
        item.setgCred(gCredList);
    }

    /**
     * Mapeia o grupo PROD completo do TXT Simplificado para o bean.
     *
     * @param grupoProd
     *            O {@code PROD}
     * @param item
     * @throws FalhaArquivoException
     */
    private void mapearProdutosTxtSimplificado(LeitorTextoDelimitado.Grupo grupoProd, OrderItemBean item)
            throws FalhaArquivoException {
        // Fiscal and tax data go into this complement, which is attached to the item only at the
        // end of the method.
        ComplementoProdutoBean compl = new ComplementoProdutoBean();
        item.setcProd(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_CODIGO_PRODUTO)));

        setCean(grupoProd, compl);

        item.setxProd(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_XPRODUTO)));
        compl.setNCM(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_NCM)));
        compl.setCEST(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_CEST)));
        compl.setEXTIPI(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_EXTIPI)));
        compl.setCFOP(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_CFOP)));
        item.setuCom(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_UNIDADE_COMERCIAL)));
        item.setqCom(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_QUANTIDADE_COMERCIAL)));
        item.setvUnCom(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_VALOR_UNIDADE_COMERCIAL)));
        compl.setvDesc(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_VALOR_DESCONTO)));
        compl.setInfAdProd(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_INFORMACAO_ADICIONAL)));

        // The hooks run in this order. setIndEscala may throw FalhaArquivoException, which is why
        // this method declares it.
        setCeanTrib(grupoProd, compl);
        setIndEscala(grupoProd, compl);
        setCnpjFab(grupoProd, compl);
        setcBenef(grupoProd, compl);

        // The COFINS step also reads the ISS fields and sets the item's freight value.
        mapearIcmsDoProduto(grupoProd, compl);
        mapearPisDoProduto(grupoProd, compl);
        mapearCofinsDoProduto(grupoProd, item, compl);

        item.setvOutro(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_VALOR_OUTRO)));
        // The any-CST deduction flag also turns on deduction of ICMS from the PIS and COFINS base.
        // For example, deduction field "0" and any-CST field "1" give true to both setters.
        compl.setDeveDeduzirVICMSdoPISeCOFINS(isDeveDeduzirVICMSdoPISeCOFINS(grupoProd));
        compl.setDeducaoQualquerCst(isDeveDeduzirQualquerCst(grupoProd));
        compl.setPreecherFcpCst20(isPreencherFcpQualquerCst(grupoProd));

        // Both are copied raw, without trimming.
        compl.setIndDeduzDeson(grupoProd.getCampo(GRUPO_PROD_IND_DEDUZ_DESON));
        compl.setcBenefRBC(grupoProd.getCampo(GRUPO_PROD_CBENEF_RBC));

        item.setComplemento(compl);
    }

    private Boolean isPreencherFcpQualquerCst(LeitorTextoDelimitado.Grupo grupoProd) {
        return validarPreenchimentoTrueOuFalse(grupoProd.getCampo(GRUPO_PROD_INSERIR_FCP_CST_20));
    }

    private Boolean isDeveDeduzirQualquerCst(LeitorTextoDelimitado.Grupo grupoProd) {
        return validarPreenchimentoTrueOuFalse(grupoProd.getCampo(GRUPO_PROD_DEDUCAO_QUALQUER_CST));
    }

    private boolean isDeveDeduzirVICMSdoPISeCOFINS(LeitorTextoDelimitado.Grupo grupoProd) {

        // True when either field parses to 1. For example, "" and "1" give true, while "0" and ""
        // give false.
        return validarPreenchimentoTrueOuFalse(grupoProd.getCampo(GRUPO_PROD_DEVE_DEDUZIR_VICMS_DA_VBC_PIS_COFINS))
                || validarPreenchimentoTrueOuFalse(grupoProd.getCampo(GRUPO_PROD_DEDUCAO_QUALQUER_CST));
    }

    private boolean validarPreenchimentoTrueOuFalse(String campo) {
        // Blank gives false, 1 gives true, and any other integer gives false. Non-numeric text
        // throws NumberFormatException.
        return this.getIntegerOrNull(campo) != null && this.getIntegerOrNull(campo) == TRUE_INTEGER;
    }

    private void mapearIcmsDoProduto(LeitorTextoDelimitado.Grupo grupoProd, ComplementoProdutoBean compl) {
        // Origin, modBC, modBCST and motDesICMS are parsed as integers, CST and CSOSN stay
        // strings, and the other values become doubles. Blank fields become null.
        compl.setIcmsOrig(getIntegerOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_ORIGEM)));
        compl.setIcmsCSOSN(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_CSOSN)));
        compl.setIcmsCST(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_CST)));
        compl.setIcmsModBC(getIntegerOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_MOD_BC)));
        compl.setIcmsPRedBC(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_PORCENTAGEM_REDUCAO_BASE_CALCULO)));
        compl.setIcmsVBC(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_VALOR_BASE_CALCULO)));
        compl.setIcmsPICMS(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_PICMS)));
        compl.setIcmsModBCST(getIntegerOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_MOD_BCST)));
        compl.setIcmsPMVAST(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_PMVAST)));
        compl.setIcmsPRedBCST(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_PORCENTAGEM_REDUCAO_BASE_CALCULO_ST)));
        compl.setIcmsVBCST(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_VALOR_BASE_CALCULO_ST)));
        compl.setIcmsPICMSST(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_PORCENTAGEM_ST)));
        compl.setIcmsVICMSOp(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_VALOR_ICMS_OP)));
        compl.setIcmsPDif(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_P_DIF)));
        compl.setIcmsVICMSDif(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_VALOR_DIF)));
        compl.setIcmsPCredSN(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_PORCENTAGEM_CRED_SN)));
        compl.setIcmsVCredSN(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_VALOR_CRED_SN)));
        compl.setIcmsvICMSDeson(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_VALOR_ICMS_DESONERACAO)));
        compl.setIcmsMotDesICMS(getIntegerOrNull(grupoProd.getCampo(GRUPO_PROD_ICMS_MOT_DES_ICMS)));

        // These three hooks are empty here, so FCP and pST values stay unset unless a subclass
        // fills them.
        setPFCP(grupoProd, compl);
        setVBCFCP(grupoProd, compl);
        setpST(grupoProd, compl);
    }

    private void mapearPisDoProduto(LeitorTextoDelimitado.Grupo grupoProd, ComplementoProdutoBean compl) {
        compl.setPisCST(getIntegerOrNull(grupoProd.getCampo(GRUPO_PROD_PIS_CST)));
        compl.setPisVBC(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_PIS_VALOR_BASE_CALCULO)));
        compl.setPisAliq(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_PIS_ALIQUOTA)));
        compl.setPisQBCProd(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_PIS_QUANTIDADE_BASE_CALCULO_PRODUTO)));
        compl.setPisVAliqProd(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_PIS_VALOR_ALIQUOTA_PRODUTO)));
        // The PIS value is a BigDecimal, unlike the other PIS amounts, so its decimal text is kept
        // exactly; "1.10" keeps scale 2.
        compl.setPisVPIS(getBigDecimalOrNull(grupoProd.getCampo(GRUPO_PROD_PIS_VALOR_PIS)));
    }

    private void mapearCofinsDoProduto(LeitorTextoDelimitado.Grupo grupoProd, OrderItemBean item,
            ComplementoProdutoBean compl) {
        compl.setCofinsCST(getIntegerOrNull(grupoProd.getCampo(GRUPO_PROD_COFINS_CST)));
        compl.setCofinsVBC(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_COFINS_VALOR_BASE_CALCULO)));
        compl.setCofinsAliq(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_COFINS_ALIQUOTA)));
        compl.setCofinsQBCProd(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_COFINS_QUANTIDADE_BASE_CALCULO_PRODUTO)));
        compl.setCofinsVAliqProd(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_COFINS_VALOR_ALIQUOTA_PRODUTO)));
        compl.setCofinsVCOFINS(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_COFINS_VALOR_COFINS)));
        compl.setIssCListServ(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_ISS_CLIST_SERV)));
        compl.setIssIndISS(getIntegerOrNull(grupoProd.getCampo(GRUPO_PROD_ISS_IND_ISS)));
        compl.setIssIndIncentivo(getIntegerOrNull(grupoProd.getCampo(GRUPO_PROD_ISS_IND_INCENTIVO)));

        compl.setVTotTrib(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_VALOR_TOTAL_TRIBUTACAO)));
        compl.setDescTot(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_DESCONTO_TOTAL)));
        // Freight is set on the item, not on the complement.
        item.setvFrete(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_VALOR_FRETE)));
    }

    /**
     * Mapeia o grupo PROD do layout m&iacute;nimo para o bean.
     *
     * @param grupoProd
     * @param item
     */
    private void mapearProdutosLayoutMinimo(LeitorTextoDelimitado.Grupo grupoProd, OrderItemBean item) {
        // The minimal layout uses its own positions for everything except the product code, and
        // puts the discount on the item. No complement, GCRED or tax data are created.
        item.setcProd(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_CODIGO_PRODUTO)));
        item.setqCom(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_TXT_MINIMO_QUANTIDADE_COMERCIAL)));
        item.setxProd(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_TXT_MINIMO_XPROD)));
        item.setvUnCom(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_TXT_MINIMO_VALOR_UNIDADE_COMERCIAL)));
        item.setvDesc(getDoubleOrNull(grupoProd.getCampo(GRUPO_PROD_TXT_MINIMO_VALOR_DESCONTO)));
    }

    /**
     * Verifica se o grupo produto &eacute; TXT Simplificado ou layout m&iacute;nimo.
     *
     * @param prod
     *            O grupo produtos.
     * @return {@code true} se produto pertence ao TXT Simplificado ou se {@code false}
     *         &eacute; layout m&iacute;nimo.
     */
    private boolean isTxtSimplificado(LeitorTextoDelimitado.Grupo prod) {
        // o simplificado contem mais de 6 campos e o CFOP (campo 6)
        // preenchido.
        return (prod.length() > TAMANHO_MAXIMO_TAG_PROD_PARA_TXT_MINIMO && StringUtils.isNotBlank(prod.getCampo(GRUPO_PROD_CFOP)));
    }

    /**
     * Preenche os itens combust&iacute;veis.
     *
     * @param item
     *            O item do produto.
     * @param leitor
     *            O leitor.
     */
    private void preencherCombustiveis(OrderItemBean item, LeitorTextoDelimitado leitor) {

        // Reads the next group without consuming it. If that group is not COMB, the item gets no
        // fuel bean.
        LeitorTextoDelimitado.Grupo possivelGrupoComb = leitor.getProximoGrupoSemIncrementar();

        if (possivelGrupoComb == null) {
            return;
        }

        if (possivelGrupoComb.getIdGrupo().equals("COMB")) {
            CombustivelBean combustivelBean = new CombustivelBean();
            item.setCombustivelBean(combustivelBean);

            // Looks at the groups at offsets 1 to 3 and dispatches on their id. Unknown ids are
            // ignored, and a null ends the scan. For example, COMBENC, COMBCIDE and then null fill
            // the closing-meter and CIDE data and stop.
            for (int posicaoDoGrupoEmRelacaoAoProduto = 1; posicaoDoGrupoEmRelacaoAoProduto <= 3; posicaoDoGrupoEmRelacaoAoProduto++) {
                LeitorTextoDelimitado.Grupo proximoGrupo = leitor
                        .getProximoGrupoSemIncrementar(posicaoDoGrupoEmRelacaoAoProduto);

                if (proximoGrupo == null) {
                    return;
                }

                if (proximoGrupo.getIdGrupo().equals("COMBENC")) {
                    processarGrupoDeCombustivelEncerramento(combustivelBean, proximoGrupo);
                } else if (proximoGrupo.getIdGrupo().equals("COMBCIDE")) {
                    processarGrupoDeCombustivelCide(combustivelBean, proximoGrupo);
                } else if (proximoGrupo.getIdGrupo().equals("COMB")) {
                    processarGrupoDeCombustivelBase(combustivelBean, proximoGrupo);
                }

            }
        }
    }

    /**
     * Processa o grupo <b>COMB</b> contendo as informa&ccedil;&otilde;es do
     * combust&iacute;vel.
     *
     * @param combustivelBean
     *            O bean transiente do combust&iacute;vel para a convers&atilde;o.
     * @param grupoComb
     *            Grupo de combust&iacute;vel.
     */
    protected void processarGrupoDeCombustivelBase(CombustivelBean combustivelBean,
            LeitorTextoDelimitado.Grupo grupoComb) {

        // The ANP code is parsed as a Long and CODIF as an Integer. Blank fields become null.
        combustivelBean.setcProdANP(getLongOrNull(grupoComb.getCampo(GRUPO_COMB_CODIGO_PRODUTO_ANP)));
        combustivelBean.setpMixGN(getDoubleOrNull(grupoComb.getCampo(GRUPO_COMB_P_MIX_GN)));
        combustivelBean.setCODIF(getIntegerOrNull(grupoComb.getCampo(GRUPO_COMB_CODIF)));
        combustivelBean.setqTemp(getDoubleOrNull(grupoComb.getCampo(GRUPO_COMB_QTEMP)));
        combustivelBean.setUFCons(getStringOrNull(grupoComb.getCampo(GRUPO_COMB_UF_CONS)));

    }

    /**
     * Processa o grupo <b>COMBCIDE</b> contendo as informa&ccedil;&otilde;es de contribui&ccedil;&atilde;o.
     *
     * @param combustivelBean
     *            O bean transiente do combust&iacute;vel para a convers&atilde;o.
     * @param grupoCide
     *            Grupo de combust&iacute;vel.
     */
    private void processarGrupoDeCombustivelCide(CombustivelBean combustivelBean, LeitorTextoDelimitado.Grupo grupoCide) {
        // Blank CIDE fields stay null.
        combustivelBean.setqBCProd(getDoubleOrNull(grupoCide.getCampo(GRUPO_COMBCIDE_QBC_PROD)));
        combustivelBean.setvAliqProd(getDoubleOrNull(grupoCide.getCampo(GRUPO_COMBCIDE_VALOR_ALIQUOTA_PROD)));
        combustivelBean.setvCIDE(getDoubleOrNull(grupoCide.getCampo(GRUPO_COMBCIDE_VALOR_CIDE)));

    }

    /**
     * Processa o grupo <b>COMBENC</b> contendo as informa&ccedil;&otilde;es de encerrante do <b>COMB</b>.
     *
     * @param combustivelBean
     *            O bean transiente do combust&iacute;vel para a convers&atilde;o.
     * @param grupoEnc
     *            Grupo de combust&iacute;vel.
     */
    private void processarGrupoDeCombustivelEncerramento(CombustivelBean combustivelBean,
            LeitorTextoDelimitado.Grupo grupoEnc) {
        // Nozzle, pump and tank are parsed as integers and the meter readings as doubles.
        // Non-numeric text throws NumberFormatException.
        combustivelBean.setnBico(getIntegerOrNull(grupoEnc.getCampo(GRUPO_COMBENC_NUMERO_BICO)));
        combustivelBean.setnBomba(getIntegerOrNull(grupoEnc.getCampo(GRUPO_COMBENC_NUMERO_BOMBA)));
        combustivelBean.setnTanque(getIntegerOrNull(grupoEnc.getCampo(GRUPO_COMBENC_NUMERO_TANQUE)));
        combustivelBean.setvEncIni(getDoubleOrNull(grupoEnc.getCampo(GRUPO_COMBENC_NUMERO_ENC_INI)));
        combustivelBean.setvEncFin(getDoubleOrNull(grupoEnc.getCampo(GRUPO_COMBENC_NUMERO_ENC_FIN)));
    }

    /**
     * Null or blank gives null; otherwise the text is trimmed, so "  abc " gives "abc".
     */
    String getStringOrNull(String campo) {
        if (StringUtils.isNotBlank(campo)) {
            return campo.trim();
        } else {
            return null;
        }
    }

    /**
     * Blank gives null; otherwise Double.valueOf of the trimmed text. "1.5" gives 1.5, while "1,5"
     * throws NumberFormatException.
     */
    Double getDoubleOrNull(String campo) {
        if (StringUtils.isNotBlank(campo)) {
            return Double.valueOf(campo.trim());
        } else {
            return null;
        }
    }

    /**
     * Keeps the exact decimal text, so "0.10" gives 0.10 with scale 2. Non-numeric text throws
     * NumberFormatException.
     */
    BigDecimal getBigDecimalOrNull(String campo) {
        if (StringUtils.isNotBlank(campo)) {
            return new BigDecimal(campo.trim());
        } else {
            return null;
        }
    }

    /**
     * Same rules as getIntegerOrNull, but for long values such as the ANP code.
     */
    Long getLongOrNull(String campo) {
        if (StringUtils.isNotBlank(campo)) {
            return Long.valueOf(campo.trim());
        } else {
            return null;
        }
    }

    /**
     * Blank gives null. "007" gives 7, while "1.0" or a value beyond the int range throws
     * NumberFormatException.
     */
    Integer getIntegerOrNull(String campo) {
        if (StringUtils.isNotBlank(campo)) {
            return Integer.valueOf(campo.trim());
        } else {
            return null;
        }
    }

    /**
     * Rejects blank text or text that is not all digits after trimming, so " 12 " passes and "1 2"
     * fails. The raw field is passed to MessageFormat.format with the given pattern. A digit
     * string beyond the int range passes the check but then throws NumberFormatException.
     */
    private Integer parseIntObrigatorio(String campo, String msgExceptionPlaceholder) throws ConversaoException {
        if (StringUtils.isBlank(campo) || !NumberUtils.isDigits(campo.trim())) {
            throw newConversaoException(MessageFormat.format(msgExceptionPlaceholder, campo));
        }
        return Integer.parseInt(campo.trim());
    }

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        // Compatible only with the exact version fixed at construction. An NF-e instance accepts
        // NFE_3_10 and not NFCE_3_10.
        return versao == this.versao;
    }

    /**
     * Stored trimmed, or null when blank. Being protected, a subclass can change how the code is
     * read.
     */
    protected void setCean(LeitorTextoDelimitado.Grupo grupoProd, ComplementoProdutoBean compl) {
        compl.setcEAN(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_CODIGO_EAN)));
    }

    protected void setCeanTrib(LeitorTextoDelimitado.Grupo grupoProd, ComplementoProdutoBean compl) {
        compl.setcEANTrib(getStringOrNull(grupoProd.getCampo(GRUPO_PROD_CODIGO_EAN_TRIB)));
    }

    /**
     * Empty here, so this class maps no change value. Being protected, a subclass can override it
     * to fill the bean.
     */
    protected void setvTroco(LeitorTextoDelimitado.Grupo ide, OrderBean<String, UCpfCnpj> bean) {

    }

    /**
     * The hooks from here down are empty, leaving their fields unset in this class. Of all the
     * empty hooks, only setIndEscala declares FalhaArquivoException for overrides.
     */
    protected void setIndEscala(LeitorTextoDelimitado.Grupo grupoProd, ComplementoProdutoBean compl)
            throws FalhaArquivoException {

    }

    protected void setCnpjFab(LeitorTextoDelimitado.Grupo grupoProd, ComplementoProdutoBean compl) {

    }

    protected void setcBenef(LeitorTextoDelimitado.Grupo grupoProd, ComplementoProdutoBean compl) {

    }

    protected void setpST(LeitorTextoDelimitado.Grupo grupoProd, ComplementoProdutoBean compl) {

    }

    protected void setPFCP(LeitorTextoDelimitado.Grupo grupoProd, ComplementoProdutoBean compl) {

    }

    protected void setVBCFCP(LeitorTextoDelimitado.Grupo grupoProd, ComplementoProdutoBean compl) {

    }

}
