/*
 * Converts a pipe-delimited point-of-sale sale message into a line-oriented text layout made of
 * DEST, ENDERDEST, IDE, PROD, TRA, PAG, INT and OBS lines, each ending in CRLF.
 * preConverterParaString reads the message through one LeitorTextoDelimitado and calls the
 * builders in a fixed order, because several of them walk the reader sequentially with
 * getProximoGrupo. Item lines are built by filling a LinkedHashMap whose insertion order fixes the
 * column order. Tax defaults come from per-CNPJ configuration, and payment codes are translated
 * through a properties file loaded once by the constructor and kept in a field. Card payment
 * details are also collected into an XML fragment that is written back into the
 * EConteudoCustomizado.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.Icms;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_PAGAMENTO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractPreConversorEnvioBase;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.LeitorTextoDelimitado.Grupo;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static br.com.zenmeren.me.recepcao.micros.ConstantesPosicionaisTxtMicros.*;

public class PreConversorEnvioNFCeTxtMicrosToTxtSimplV3_10 extends AbstractPreConversorEnvioBase {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreConversorEnvioNFCeTxtMicrosToTxtSimplV3_10.class);
    /**
     * Compared with the integration-type field of a card payment; this value selects the TEF block
     * in the custom XML.
     */
    private static final String TP_INTEGRA_TEF = "1";
    /**
     * This value selects the shorter POS block in the custom XML.
     */
    private static final String TP_INTEGRA_POS = "2";
    /**
     * Written as the rate and tax value of PIS and COFINS for tip and parking items.
     */
    private static final String ALIQUOTA_ZERO = "0.00";
    /**
     * Resolved against MTPConfig.getPastaRaiz() by the no-argument constructor.
     */
    private static final String NOME_ARQUIVO_MAPEAMENTO_PAGAMENTO = "mapeamentopagamento.properties";
    /**
     * ICMS CST assigned to items flagged with INDICADOR_ST; getCest also uses it to decide when a
     * default CEST is needed.
     */
    private static final String ICMS_CST_COM_ST = "60";
    /**
     * Used by getCest only when the CST is ICMS_CST_COM_ST and the item carries no CEST.
     */
    private static final String CEST_DEFAULT_TEMPORARIO = "0300800";
    /**
     * Written to icmsModBC for ordinary items only.
     */
    private static final String MOD_BC_DEFAULT = "3";
    /**
     * Written to icmsModBCST for flagged items whose Icms group is a substitution group.
     */
    private static final String MOD_BC_ST_DEFAULT = "6";
    /**
     * É o valor de alíquota que indica os itens com ST.
     */
    private static final String INDICADOR_ST = "FF";
    /**
     * Like INDICADOR_ST, compared against the item's rate field to mark special items.
     */
    private static final String INDICADOR_GORJETA = "GG";
    private static final String INDICADOR_ESTACIONAMENTO = "NN";
    private static final String ICMS_ORIGEM_DEFAULT = "0";
    /**
     * Returned by getIcmsGorjeta, which subclasses can override.
     */
    private static final String ICMS_GORJETA = "41";
    private static final String ICMS_ESTACIONAMENTO = "41";
    private static final String CST_PIS_COFINS_ESTACIONAMENTO = "01";
    private static final String UNIDADE_COMERCIAL_DEFAULT = "UN";
    /**
     * CFOP defaults apply only when the item's own CFOP field is empty; preencherCFOP picks among
     * them.
     */
    private static final String CFOP_NORMAL_DEFAULT = "5102";
    private static final String CFOP_ST_DEFAULT = "5405";
    private static final String CFOP_GORJETA_SAT = "5949";
    private static final String CFOP_GORJETA_NFCE = "5102";
    /**
     * Compared with the emitter CRT read from configuration; a match yields the two-digit form
     * below as the PIS/COFINS CST default.
     */
    static final String CRT_REGIME_NORMAL = "3";
    static final String CRT_REGIME_NORMAL_FORMATADO = "03";
    /**
     * Default PIS/COFINS CST for any CRT other than CRT_REGIME_NORMAL, including an unset one.
     */
    private static final String CRT_REGIME_SIMPLIFICADO = "02";
    private static final String CST_PIS_COFINS_GORJETA = "99";
    /**
     * NCM for tip items; which one is used depends on the SAT integration setting.
     */
    private static final String NCM_GORJETA_NFCE = "00000000";
    private static final String NCM_GORJETA_SAT = "99";

    /**
     * Field positions inside an OBS group: name, text and type in that order.
     */
    private static final int GRUPO_OBS_XCAMPO = 0;
    private static final int GRUPO_OBS_XTEXTO = 1;
    private static final int GRUPO_OBS_TIPO = 2;

    /**
     * Type codes accepted in an OBS group after upper-casing and trimming.
     */
    private static final String TIPO_OBSERVACAO_FISCO = "F";
    private static final String TIPO_OBSERVACAO_CONTRIBUINTE = "C";

    /**
     * These keys must match keys created in getMapaOrdenadoDePosicoesDoProduto; a put with a new
     * key would land at the end of the LinkedHashMap and shift the PROD columns.
     */
    private static final String CAMPO_VPIS = "pisVPIS";
    private static final String CAMPO_COFINS_ALIQ = "cofinsAliq";
    private static final String CAMPO_PIS_ALIQ = "pisAliq";
    private static final String CAMPO_COFINS_VBC = "cofinsVBC";
    private static final String CAMPO_VCOFINS = "cofinsVCOFINS";
    private static final String CAMPO_PIS_VBC = "pisVBC";
    private static final String CAMPO_COFINS_CST = "cofinsCST";
    private static final String CAMPO_PIS_CST = "pisCST";
    private static final String CAMPO_C_BENEF = "cBenef";

    /**
     * Defaults to the NFC-e version; the MODELO_ME constructor can switch it to the NF-e version,
     * and isCompativel compares against it.
     */
    private VERSAO_ME versao = VERSAO_ME.NFCE_3_10;
    /**
     * Shared by every substituirTPag call; stays null when the mapping file fails to load, since
     * the constructors only log the error.
     */
    private PropertiesConfiguration mapeamentoPagamento;

    /**
     * Loads the payment mapping from the configured root folder; a failed load is logged, not
     * thrown.
     */
    PreConversorEnvioNFCeTxtMicrosToTxtSimplV3_10() {
        try {
            File file = new File(MTPConfig.getPastaRaiz(), NOME_ARQUIVO_MAPEAMENTO_PAGAMENTO);
            mapeamentoPagamento = new PropertiesConfiguration(file);
        } catch (ConfigurationException e) {
            LOGGER.error("Falha ao carregar arquivo de mapeamento do pagamento", e);
        }
    }

    // permite informar diretamente o arquivo de mapeamento do pagamento
    PreConversorEnvioNFCeTxtMicrosToTxtSimplV3_10(File file) {
        try {
            mapeamentoPagamento = new PropertiesConfiguration(file);
        } catch (ConfigurationException e) {
            LOGGER.error("Falha ao carregar arquivo de mapeamento do pagamento", e);
        }
    }

    /**
     * Runs the default constructor first so the mapping file is loaded, then picks the version
     * from the model and the validation flag.
     */
    PreConversorEnvioNFCeTxtMicrosToTxtSimplV3_10(MODELO_ME modelo, boolean fazerValidacao) {
        this();
        this.versao = modelo.isNfe() ? VERSAO_ME.NFE_3_10 : VERSAO_ME.NFCE_3_10;
        setFazerValidacaoAntes(fazerValidacao);
    }

    /**
     * Builds the whole output in one pass; the order of the appends below is the order of the
     * lines in the result.
     */
    public String preConverterParaString(EMensagemCrua emsg, //
            EConteudoCustomizado ecustom) throws ConversaoException {

        // One reader is shared by all steps, so its position carries from one step to the next.
        LeitorTextoDelimitado leitor = construirLeitorComConteudoDaMensagem(emsg);

        StringBuilder sb = new StringBuilder();
        // H1 and H1a are optional; each builder returns an empty string when its group is absent.
        sb.append(obterInformacoesDestinatario(leitor.getGrupo("H1")));
        sb.append(obterInformacoesEnderecoDestinatario(leitor.getGrupo("H1a")));
        // Complementary info must be read before the IDE line because it is embedded as the last
        // field of that line.
        String infCpl = obterInformacaoComplementar(leitor);
        sb.append(obterLinhaIde(leitor, infCpl)).append("\r\n");
        // The unit's CPF/CNPJ from the message metadata selects the configuration used for
        // PIS/COFINS CST defaults.
        sb.append(obterLinhasProdutos(leitor, emsg.getMetaMensagem().getUnidade()));
        sb.append(obterLinhaTransporte(leitor));
        // Besides returning PAG lines, this call rewrites the custom XML held by ecustom.
        sb.append(obterInformacoesPagamento(leitor, ecustom));
        sb.append(obterLinhaIntermediador(leitor));
        // Observations are appended directly to sb rather than returned.
        preencherObservacoes(leitor, sb);
        LOGGER.debug(sb.toString());
        return sb.toString();

    }

    private LeitorTextoDelimitado construirLeitorComConteudoDaMensagem(EMensagemCrua emsg) {
        String conteudo = emsg.getConteudo();
        LOGGER.debug(conteudo);
        // The delimiter is a regular expression, so the pipe is escaped.
        return new LeitorTextoDelimitado(conteudo, "\\|");
    }

    /**
     * Appends order-number and hotel-message observations from H2 and H3 when present, then the
     * OBS groups; blank values produce no line.
     */
    void preencherObservacoes(LeitorTextoDelimitado leitor, StringBuilder sb) {
        // A chamada abaixo será útil para o caso de
        // o método preencherObservacoes ser chamado mais de 1 vez
        resetarLeitor(leitor);
        
        // H2 and H3 are optional; a missing group adds nothing.
        LeitorTextoDelimitado.Grupo h2 = leitor.getGrupo("H2");
        
        if(h2 != null){
            inserirObservacaoConsumidor("numeroPedido", h2.getCampo(GRUPO_H2_NUMERO_PEDIDO), sb);
        }
        
        LeitorTextoDelimitado.Grupo h3 = leitor.getGrupo("H3");
        if(h3 != null){
            inserirObservacaoConsumidor("mensagemHotelaria", h3.getCampo(GRUPO_H3_MENSAGEM_HOTELARIA), sb);
        }
        
        sb.append(obterInformacoesContribuinte(leitor));

    }

    /**
     * Turns each OBS group into an OBS line of type F or C; the name and text are mandatory and a
     * missing one aborts the whole conversion with IllegalArgumentException.
     */
    String obterInformacoesContribuinte(LeitorTextoDelimitado leitor) {
        List<Grupo> grupos = leitor.getGrupos("OBS");
        StringBuilder sb = new StringBuilder();
        for (Grupo grupo : grupos) {

            String xCampoStr = grupo.getCampo(GRUPO_OBS_XCAMPO);
            if (StringUtils.isBlank(xCampoStr)) {
                throw new IllegalArgumentException(
                        "Grupo de observa\u00e7\u00f5es do contribuinte n\u00e3o est\u00e1 completo: falta XCampo");
            }

            String xTextoStr = grupo.getCampo(GRUPO_OBS_XTEXTO);
            if (StringUtils.isBlank(xTextoStr)) {
                throw new IllegalArgumentException(
                        "Grupo de observa\u00e7\u00f5es do contribuinte n\u00e3o est\u00e1 completo: falta XTexto");
            }

            // A blank type falls back to contributor, with a warning, instead of failing.
            String tipoStr = grupo.getCampo(GRUPO_OBS_TIPO);
            if (StringUtils.isBlank(tipoStr)) {
                LOGGER.warn("O campo 'tipo' das observa\u00e7\u00f5es veio vazio. Vou atribuir 'C' como padr\u00e3o");
                tipoStr = TIPO_OBSERVACAO_CONTRIBUINTE;
            }

            // Upper-casing and trimming make " f " match the fisco case; any other value such as
            // "X" throws.
            switch (tipoStr.toUpperCase().trim()) {
                case TIPO_OBSERVACAO_FISCO:
                    inserirObservacaoFisco(xCampoStr, xTextoStr, sb);
                    break;
                case TIPO_OBSERVACAO_CONTRIBUINTE:
                    inserirObservacaoConsumidor(xCampoStr, xTextoStr, sb);
                    break;
                default:
                    String message = String.format(
                            "O valor '%s' \u00e9 inv\u00e1lido para o campo Tipo. Informe 'C' para Contribuinte ou 'F' para fisco",
                            tipoStr);
                    throw new IllegalArgumentException(message);
            }
        }

        return sb.toString();

    }

    /**
     * Writes "OBS|name|value|C"; only the value is trimmed, so a name with spaces is written
     * unchanged.
     */
    private void inserirObservacaoConsumidor(String nome, String valor, StringBuilder sb) {
        if (StringUtils.isBlank(valor)) {
            return;
        }
        sb.append("OBS|");
        sb.append(nome);
        sb.append("|");
        sb.append(valor.trim());
        sb.append("|C");
        sb.append("\r\n");
    }

    /**
     * Same layout as the consumer variant, with F as the type marker.
     */
    private void inserirObservacaoFisco(String nome, String valor, StringBuilder sb) {
        if (StringUtils.isBlank(valor)) {
            return;
        }
        sb.append("OBS|");
        sb.append(nome);
        sb.append("|");
        sb.append(valor.trim());
        sb.append("|F");
        sb.append("\r\n");

    }

    /**
     * Uses the item's PIS CST when present, otherwise the CRT-based default from getCSTDefault.
     */
    private String getCSTPis(Grupo grupoItem, UCpfCnpj cnpj) {
        String possivelCST = getCampo(grupoItem, GRUPO_ITEM_CST_PIS);
        if (StringUtils.isBlank(possivelCST)) {
            return getCSTDefault(cnpj);
        }
        return possivelCST;
    }

    /**
     * Same rule as getCSTPis, applied to the COFINS CST field.
     */
    private String getCSTCofins(Grupo grupoItem, UCpfCnpj cnpj) {
        String possivelCST = getCampo(grupoItem, GRUPO_ITEM_CST_COFINS);
        if (StringUtils.isBlank(possivelCST)) {
            return getCSTDefault(cnpj);
        }
        return possivelCST;
    }

    /**
     * Reads the emitter CRT for the given CNPJ; "3" gives "03", any other value gives "02".
     */
    private String getCSTDefault(UCpfCnpj cnpj) {
        MTPConfig config = MTPConfig.getInstance(cnpj);
        String crt = config.getString(MEConfig.ME_KEYS.COMPLETA_NFE2_CRT_PADRAO_EMITENTE);
        if (CRT_REGIME_NORMAL.equals(crt)) {
            return CRT_REGIME_NORMAL_FORMATADO;
        }
        return CRT_REGIME_SIMPLIFICADO;
    }

    /**
     * Concatenates every CPL group that follows the current reader position, each followed by a
     * backslash and the letter n rather than a real line break, so two groups "A" and "B" become
     * A\nB\n as literal text and stay on the single IDE line.
     */
    String obterInformacaoComplementar(LeitorTextoDelimitado leitor) {

        StringBuilder informacaoComplementar = new StringBuilder();
        Grupo grupoInfCpl;
        while ((grupoInfCpl = leitor.getProximoGrupo("CPL")) != null) {
            informacaoComplementar.append(grupoInfCpl.getCampo(GRUPO_CPL_INFORMACAO)).append("\\n");
        }
        return informacaoComplementar.toString();
    }

    /**
     * Emits one PAG line per P group, read sequentially from the reader's current position, and
     * accumulates card details for TEF and POS integrations in a separate XML buffer.
     */
    String obterInformacoesPagamento(LeitorTextoDelimitado leitor, EConteudoCustomizado ecustom) {
        boolean temCustomInfo = false;
        StringBuilder sb = new StringBuilder();
        StringBuilder sbCustom = new StringBuilder();
        
        Grupo gpag;
        while ((gpag = leitor.getProximoGrupo("P")) != null) {
            // Kept untrimmed for the XML block; only the PAG line uses the trimmed value.
            String valorPagamento = gpag.getCampo(GRUPO_PAGAMENTO_VALOR_PAGAMENTO);

            // Tipo
            String tipoDePagamento = substituirTPag(gpag.getCampo(GRUPO_PAGAMENTO_TIPO_PAGAMENTO));
            sb.append("PAG|");
            sb.append(tipoDePagamento);

            // valor
            sb.append("|");
            sb.append(StringUtils.trimToEmpty(valorPagamento));

            // For OUTROS, five empty columns are written before the description, so "PAG|99|10.00"
            // would become "PAG|99|10.00|||||description" with 99 standing for whatever code
            // OUTROS maps to.
            if(TIPO_PAGAMENTO.OUTROS.getTipo().toString().equals(tipoDePagamento)){
                sb.append("|");
                sb.append("|");
                sb.append("|");
                sb.append("|");
                sb.append("|");
                //descricaoPagamento
                String descricaoPagamento = StringUtils.defaultString(gpag.getCampo(GRUPO_PAGAMENTO_DESCRICAO_PAGAMENTO));
                sb.append(StringUtils.trimToEmpty(descricaoPagamento));
            }

            // Cartão
            if (TIPO_PAGAMENTO.tipoDePagamentoEhCartao(tipoDePagamento)) {
                String tpIntegra = StringUtils.defaultString(gpag.getCampo(GRUPO_PAGAMENTO_TP_INTEGRA));
                String icmsBase = StringUtils.defaultString(gpag.getCampo(GRUPO_PAGAMENTO_ICMS_BASE));
                String codAutenticacao = StringUtils.defaultString(gpag.getCampo(GRUPO_PAGAMENTO_CODIGO_AUTENTICACAO));
                String cnpjCartao = StringUtils.defaultString(gpag.getCampo(GRUPO_PAGAMENTO_CNPJ_CARTAO));
                String tipoBandeira = StringUtils.defaultString(gpag.getCampo(GRUPO_PAGAMENTO_TIPO_BANDEIRA));
                sb.append("|");
                sb.append(StringUtils.trimToEmpty(tpIntegra));
                sb.append("|");
                sb.append(StringUtils.trimToEmpty(cnpjCartao));
                sb.append("|");
                // Left-padding to two digits turns "3" into "03" and an absent brand, already
                // defaulted to "", into "00".
                sb.append(StringUtils.leftPad(tipoBandeira, 2, "0"));
                sb.append("|");
                sb.append(StringUtils.trimToEmpty(codAutenticacao));
                // Stays empty when the integration type is neither TEF nor POS, so the last column
                // is then blank.
                String codigoCredenciadora = "";

                // Each integration type reads the acquirer code from its own field position.
                if (TP_INTEGRA_POS.equals(tpIntegra)) {
                    temCustomInfo = true;
                    codigoCredenciadora = StringUtils.defaultString(gpag.getCampo(GRUPO_PAGAMENTO_CODIGO_CREDENCIADORA_POS));
                    appendInfoPagtoIntegraPos(sbCustom, gpag, valorPagamento, tpIntegra, icmsBase);
                } else if (TP_INTEGRA_TEF.equals(tpIntegra)) {
                    temCustomInfo = true;
                    String codPagamento = StringUtils.defaultString(gpag.getCampo(GRUPO_PAGAMENTO_CODIGO_PAGAMENTO));
                    String parcelas = StringUtils.defaultString(gpag.getCampo(GRUPO_PAGAMENTO_PARCELAS));
                    codigoCredenciadora = StringUtils.defaultString(gpag.getCampo(GRUPO_PAGAMENTO_CODIGO_CREDENCIADORA_TEF));
                    appendInfoPagtoIntegraTef(sbCustom, gpag, valorPagamento, tpIntegra, icmsBase,
                            parcelas, codAutenticacao, codPagamento, tipoBandeira);
                }
                // This separator and the empty string keep a placeholder column before the
                // acquirer code.
                sb.append("|");
                sb.append(""); // campo mantido vazio
                sb.append("|");
                sb.append(StringUtils.trimToEmpty(codigoCredenciadora));
            }
            sb.append("\r\n");
        }

        // The wrapper is added only when at least one TEF or POS payment was seen, so a sale
        // without them yields no Pagamentos element.
        if (temCustomInfo) {
            sbCustom.insert(0, "<Pagamentos>");
            sbCustom.append("</Pagamentos>");
        }

        // Any custom XML already present is appended after the new payment block, not replaced.
        if (StringUtils.isNotBlank(ecustom.getXmlConteudoCustomizado())) {
            sbCustom.append(ecustom.getXmlConteudoCustomizado());
        }

        // Always rewrites the custom content, even when the resulting buffer is empty.
        ecustom.setXmlConteudoCustomizado(sbCustom.toString());

        return sb.toString();
    }

    /**
     * Appends one Pagamento element for a TEF card payment; the authorisation element carries
     * codAutenticacao and the Tipo element carries the brand as read, without the two-digit
     * padding used on the PAG line.
     */
    private void appendInfoPagtoIntegraTef(StringBuilder sbCustom,
            Grupo gpag,
            String valorPagamento,
            String tpIntegra,
            String icmsBase,
            String parcelas,
            String codAutenticacao,
            String codPagamento,
            String tipoBandeira) {

        String bin = gpag.getCampo(GRUPO_PAGAMENTO_BIN);
        String donoCartao = gpag.getCampo(GRUPO_PAGAMENTO_DONO_CARTAO);
        String instituicao = gpag.getCampo(GRUPO_PAGAMENTO_INSTITUICAO_FINANCEIRA);
        String ultimos4Dig = gpag.getCampo(GRUPO_PAGAMENTO_ULTIMOS_DIGITOS);
        String dataExpiracao = gpag.getCampo(GRUPO_PAGAMENTO_DATA_EXPIRACAO);

        sbCustom.append("<Pagamento>")
                .append("<TpIntegra>")
                .append(tpIntegra)
                .append("</TpIntegra>")
                .append("<Bin>")
                .append(bin)
                .append("</Bin>")
                .append("<DonoCartao>")
                .append(donoCartao)
                .append("</DonoCartao>")
                .append("<DataExpiracao>")
                .append(dataExpiracao)
                .append("</DataExpiracao>")
                .append("<InstituicaoFinanceira>")
                .append(instituicao)
                .append("</InstituicaoFinanceira>")
                .append("<Parcelas>")
                .append(parcelas)
                .append("</Parcelas>")
                .append("<UltimosQuatroDigitos>")
                .append(ultimos4Dig)
                .append("</UltimosQuatroDigitos>")
                .append("<CodigoAutorizacao>")
                .append(codAutenticacao)
                .append("</CodigoAutorizacao>")
                .append("<CodigoPagamento>")
                .append(codPagamento)
                .append("</CodigoPagamento>")
                .append("<ValorPagamento>")
                .append(valorPagamento)
                .append("</ValorPagamento>")
                .append("<Tipo>")
                .append(tipoBandeira)
                .append("</Tipo>")
                .append("<IcmsBase>")
                .append(icmsBase)
                .append("</IcmsBase>")
                .append("</Pagamento>")
                .append("\r\n");
    }

    /**
     * Appends a shorter Pagamento element for a POS payment holding the integration type, terminal
     * id, ICMS base and amount.
     */
    private void appendInfoPagtoIntegraPos(StringBuilder sbCustom,
            Grupo gpag,
            String valorPagamento,
            String tpIntegra,
            String icmsBase) {
        String posId = gpag.getCampo(GRUPO_PAGAMENTO_POS_ID);
        sbCustom.append("<Pagamento>")
                .append("<TpIntegra>")
                .append(tpIntegra)
                .append("</TpIntegra>")
                .append("<PosId>")
                .append(posId)
                .append("</PosId>")
                .append("<IcmsBase>")
                .append(icmsBase)
                .append("</IcmsBase>")
                .append("<ValorPagamento>")
                .append(valorPagamento)
                .append("</ValorPagamento>")
                .append("</Pagamento>")
                .append("\r\n");
    }

    /**
     * Delegates to TIPO_PAGAMENTO so callers of this class use the same card test as
     * obterInformacoesPagamento.
     */
    boolean tipoDePagamentoEhCartao(String tipoDePagamento) {
        return TIPO_PAGAMENTO.tipoDePagamentoEhCartao(tipoDePagamento);
    }

    String obterLinhasProdutos(LeitorTextoDelimitado leitor, UCpfCnpj uCpfCnpj) {
        StringBuilder sb = new StringBuilder();
        resetarLeitor(leitor);

        Grupo grupoItem;
        int contadorProdutos = 0;
        while ((grupoItem = leitor.getProximoGrupo("I")) != null) {
            contadorProdutos++;
            preencherProduto(uCpfCnpj, sb, grupoItem);
        }

        if (contadorProdutos == 0) {
            throw new IllegalArgumentException("Nota sem nenhum produto informado");
        }
        LOGGER.info("Linhas PROD resultantes: " + "\n {}", sb);

        return sb.toString();
    }

    /**
     * Produces a TRA line only when group K exists with both freight mode and carrier CNPJ
     * present; blank but non-null fields still produce a line.
     */
    String obterLinhaTransporte(LeitorTextoDelimitado leitor) {
        Grupo transporte = leitor.getGrupo("K");
        if (transporte == null || transporte.getCampo(GRUPO_TRANSPORTE_MOD_FRETE) == null || transporte.getCampo(GRUPO_TRANSPORTE_CNPJ_TRANSPORTADOR) == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("TRA|").append(transporte.getCampo(GRUPO_TRANSPORTE_MOD_FRETE)).append("|");
        sb.append(transporte.getCampo(GRUPO_TRANSPORTE_CNPJ_TRANSPORTADOR));
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Same rule for group Q: both CNPJ and identification must be non-null or nothing is written.
     */
    String obterLinhaIntermediador(LeitorTextoDelimitado leitor) {
        Grupo intermed = leitor.getGrupo("Q");
        if (intermed == null || intermed.getCampo(GRUPO_INTERMEDIARIO_CNPJ) == null || intermed.getCampo(GRUPO_INTERMEDIARIO_IDENTIFICACAO) == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("INT|").append(intermed.getCampo(GRUPO_INTERMEDIARIO_CNPJ)).append("|");
        sb.append(intermed.getCampo(GRUPO_INTERMEDIARIO_IDENTIFICACAO));
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Overridable hook for the ICMS CST of tip items; getIcmsCst is its only caller here.
     */
    protected String getIcmsGorjeta() {
        return ICMS_GORJETA;
    }

    /**
     * Classifies the item from its rate field, derives the ICMS CST and Icms group, then fills the
     * ordered column map and flattens it into one PROD line.
     */
    private void preencherProduto(UCpfCnpj uCpfCnpj, StringBuilder sb, Grupo grupoItem) {
        LOGGER.info("Iniciando o preenchimento do seguinte item: " + "\n {}", grupoItem);

        String vAliq = getCampo(grupoItem, GRUPO_ITEM_VALOR_ALIQ);
        LOGGER.info("Valor do campo 'itemAliq': |{}|", vAliq);
        // getCampo trims and never returns null, so these comparisons cannot throw; an exact match
        // on the indicator is required.
        boolean isST = vAliq.equals(INDICADOR_ST);
        boolean isGorjeta = vAliq.equals(INDICADOR_GORJETA);
        boolean isEstacionamento = vAliq.equals(INDICADOR_ESTACIONAMENTO);

        String icmsCST = getIcmsCst(grupoItem, isST, isGorjeta, isEstacionamento);

        // An unrecognised CST keeps its text in icmsCST while the ICMS00 group drives the
        // remaining rules.
        Icms icms = Icms.fromCst(icmsCST);
        if (icms == null) {
            LOGGER.info("ICMS CST desconhecido: |{}|. Forcando ICMS 00...", icmsCST);
            icms = Icms.ICMS00;
        }

        LOGGER.info("Grupo de ICMS resultante: {}", icms);

        // A fresh map per item guarantees every column starts empty and in fixed order.
        LinkedHashMap<String, String> mapa = getMapaOrdenadoDePosicoesDoProduto();

        mapa.put("cProd", getCampo(grupoItem, GRUPO_ITEM_CODIGO_PRODUTO));
        mapa.put("cEAN", getCampo(grupoItem, GRUPO_ITEM_CEAN));
        String xProd = getCampo(grupoItem, GRUPO_ITEM_X_PRODUTO);
        mapa.put("xProd", xProd);

        preencherNCM(grupoItem, isGorjeta, mapa);
        mapa.put("CEST", getCest(grupoItem, icmsCST));

        // CFOP padrão quando o item não informa um
        if (StringUtils.isEmpty(getCampo(grupoItem, GRUPO_ITEM_CFOP))) {
            preencherCFOP(isST || icms.isSubstituicaoTributaria(), isGorjeta, mapa);
        } else {
            String cfop = getCampo(grupoItem, GRUPO_ITEM_CFOP);
            mapa.put("CFOP", cfop);
        }

        // The commercial unit is always UN, whatever the message holds.
        mapa.put("uCom", UNIDADE_COMERCIAL_DEFAULT);
        String qtdeProdutos = getCampo(grupoItem, GRUPO_ITEM_QTD_PRODUTO);

        mapa.put("qCom", qtdeProdutos);
        String valorProduto = getCampo(grupoItem, GRUPO_ITEM_VALOR_PRODUTO);
        mapa.put("vUnCom", valorProduto);
        mapa.put("cEANTrib", getCampo(grupoItem, GRUPO_ITEM_CEAN_TRIB));
        // Validates the discount against the unit price before anything else reads it.
        tratarVDesc(grupoItem, mapa, xProd, valorProduto);

        // PIS and COFINS are filled after ICMS; both use the unit price and quantity as text and
        // parse them with BigDecimal.
        preencherIcms(icmsCST, grupoItem, vAliq, isST, isGorjeta, isEstacionamento, icms, mapa);

        preencherPisECofins(uCpfCnpj,
                grupoItem,
                isGorjeta,
                isEstacionamento,
                valorProduto,
                mapa,
                qtdeProdutos);

        // The minus sign is dropped and zero becomes empty, so "-0.00" becomes "0.00" and then "".
        mapa.put("totDesc", vazioSeZero(getCampo(grupoItem, GRUPO_ITEM_TOTAL_DESCONTO).replace("-", "")));
        mapa.put("vOutros", getCampo(grupoItem, GRUPO_ITEM_VALOR_OUTROS));
        mapa.put("redvIcmsBCPisCofins", getCampo(grupoItem, GRUPO_ITEM_DEVE_DEDUZIR_VICMS_DO_VBC_PIS_COFINS));

        // Each value is followed by a pipe, so the line carries 57 columns in map order plus a
        // trailing pipe.
        sb.append("PROD|");
        for (Entry<String, String> entry : mapa.entrySet()) {
            sb.append(entry.getValue()).append("|");
        }
        sb.append("\r\n");
    }

    /**
     * Priority is ST, then tip, then parking, then the item's own CST, and finally "00" when that
     * field is blank.
     */
    private String getIcmsCst(
            Grupo grupoItem,
            boolean isST,
            boolean isGorjeta,
            boolean isEstacionamento) {
        String icmsCST = "00";
        if (isST) {
            icmsCST = ICMS_CST_COM_ST;
        } else if (isGorjeta) {
            icmsCST = getIcmsGorjeta();
        } else if (isEstacionamento) {
            icmsCST = ICMS_ESTACIONAMENTO;
        } else {
            String itemIcmsCst = getCampo(grupoItem, GRUPO_ITEM_ICMS_CST);
            if (StringUtils.isNotBlank(itemIcmsCst)) {
                icmsCST = itemIcmsCst;
            }
        }
        LOGGER.info("ICMS CST resultante: |{}|", icmsCST);
        return icmsCST;
    }

    /**
     * Tip items ignore the message NCM and take a fixed value chosen by the SAT setting.
     */
    private void preencherNCM(
            Grupo grupoItem,
            boolean isGorjeta,
            LinkedHashMap<String, String> mapa) {
        String ncm = getCampo(grupoItem, GRUPO_ITEM_NCM);
        if (isGorjeta) {
            if (isSatHabilitado()) {
                ncm = NCM_GORJETA_SAT;
            } else {
                ncm = NCM_GORJETA_NFCE;
            }
        }
        mapa.put("NCM", ncm);
    }

    /**
     * Read from the default configuration instance, not the per-CNPJ one, and false when the key
     * is absent.
     */
    private boolean isSatHabilitado() {
        return MTPConfig.getInstancePadrao().getBoolean(MEConfig.ME_KEYS.HABILITAR_INTEGRACAO_SAT, false);
    }

    /**
     * ST wins over tip; ordinary items get CFOP_NORMAL_DEFAULT.
     */
    private void preencherCFOP(boolean isST, boolean isGorjeta, LinkedHashMap<String, String> mapa) {
        String cfop = CFOP_NORMAL_DEFAULT;
        if (isST) {
            cfop = CFOP_ST_DEFAULT;
        } else if (isGorjeta) {
            if (isSatHabilitado()) {
                cfop = CFOP_GORJETA_SAT;
            } else {
                cfop = CFOP_GORJETA_NFCE;
            }
        }
        mapa.put("CFOP", cfop);
    }

    /**
     * Strips the minus sign and compares against the unit price: "-1.50" against "10.00" passes,
     * "-12.00" against "10.00" throws; an empty discount makes parseDouble throw
     * NumberFormatException.
     */
    private void tratarVDesc(
            Grupo grupoItem,
            LinkedHashMap<String, String> mapa,
            String xProd,
            String valorProduto) {
        String valorDesconto = getCampo(grupoItem, GRUPO_ITEM_VALOR_DESCONTO).replace("-", "");
        if (Double.parseDouble(valorDesconto) > Double.parseDouble(valorProduto)) {
            throw new IllegalArgumentException(
                    "O valor do desconto nao pode ser superior ao produto. Item: " + xProd);
        }
        mapa.put("vDesc", vazioSeZero(valorDesconto));
    }

    /**
     * Desconto zerado vai vazio: o vDesc do item (TDec_1302Opc) nao aceita 0.00.
     */
    private static String vazioSeZero(String valor) {
        // "0.00" becomes "", "" stays "" and "1.50" stays "1.50".
        return StringUtils.isNotEmpty(valor) && Double.parseDouble(valor) == 0 ? "" : valor;
    }

    /**
     * Origin and CST are always written; the benefit code, base modality, rate and base reduction
     * depend on the Icms group and item flags.
     */
    private void preencherIcms(
            String icmsCST,
            Grupo grupoItem,
            String vAliq,
            boolean isST,
            boolean isGorjeta,
            boolean isEstacionamento,
            Icms icms,
            LinkedHashMap<String, String> mapa) {
        mapa.put("icmsOrig", ICMS_ORIGEM_DEFAULT);
        mapa.put("icmsCST", icmsCST);

        // cBenef is written only when the Icms group allows it and the item supplies a non-blank
        // code.
        if (icms.possuiBeneficioFiscal()) {
            String cBenef = getCampo(grupoItem, GRUPO_ITEM_CODIGO_BENEFICIO_FISCAL);
            if (StringUtils.isNotBlank(cBenef)) {
                mapa.put(CAMPO_C_BENEF, cBenef);
            }
        } else {
            LOGGER.info("Nao irei setar cBenef pois o grupo de {} nao permite.", icms);
        }

        // Flagged items get only the ST base modality, and only for substitution groups; ordinary
        // items get the base modality and the raw rate in icmsIssVAliq.
        if (isST || isGorjeta || isEstacionamento) {
            if (icms.isSubstituicaoTributaria()) {
                mapa.put("icmsModBCST", MOD_BC_ST_DEFAULT);
            }
        } else {
            mapa.put("icmsModBC", MOD_BC_DEFAULT);
            mapa.put("icmsIssVAliq", StringUtils.trimToEmpty(vAliq));
        }

        String pRedBc = getCampo(grupoItem, GRUPO_ITEM_ALIQUOTA_REDUCAO_BC_ICMS);
        if (StringUtils.isNotBlank(pRedBc)) {
            mapa.put("icmsPRedBC", pRedBc);
        }
    }

    /**
     * Tip and parking items get fixed CSTs, a base equal to unit price times quantity and zero
     * rates; other items use the message rates and CST defaults.
     */
    private void preencherPisECofins(
            UCpfCnpj uCpfCnpj,
            Grupo grupoItem,
            boolean isGorjeta,
            boolean isEstacionamento,
            String valorProduto,
            LinkedHashMap<String, String> mapa,
            String qtdeProdutos) {
        // Unit price times quantity, e.g. "2.50" times "3" gives "7.50"; a non-numeric value
        // throws NumberFormatException here.
        String valorTotal = String.valueOf(new BigDecimal(valorProduto).multiply(new BigDecimal(qtdeProdutos)));
        if (isGorjeta) {
            mapa.put(CAMPO_COFINS_CST, CST_PIS_COFINS_GORJETA);
            mapa.put(CAMPO_PIS_CST, CST_PIS_COFINS_GORJETA);
            mapa.put(CAMPO_PIS_VBC, valorTotal);
            mapa.put(CAMPO_PIS_ALIQ, ALIQUOTA_ZERO);
            mapa.put(CAMPO_VPIS, ALIQUOTA_ZERO);
            mapa.put(CAMPO_COFINS_VBC, valorTotal);
            mapa.put(CAMPO_VCOFINS, ALIQUOTA_ZERO);
            mapa.put(CAMPO_COFINS_ALIQ, ALIQUOTA_ZERO);
        } else if (isEstacionamento) {
            mapa.put(CAMPO_COFINS_CST, CST_PIS_COFINS_ESTACIONAMENTO);
            mapa.put(CAMPO_PIS_CST, CST_PIS_COFINS_ESTACIONAMENTO);
            mapa.put(CAMPO_PIS_VBC, valorTotal);
            mapa.put(CAMPO_PIS_ALIQ, ALIQUOTA_ZERO);
            mapa.put(CAMPO_VPIS, ALIQUOTA_ZERO);
            mapa.put(CAMPO_COFINS_VBC, valorTotal);
            mapa.put(CAMPO_VCOFINS, ALIQUOTA_ZERO);
            mapa.put(CAMPO_COFINS_ALIQ, ALIQUOTA_ZERO);
        } else {
            // When an item has no rate for a tax, that tax's helper returns early and its CST
            // column stays empty as well.
            String cstCOFINS = getCSTCofins(grupoItem, uCpfCnpj);
            preencherCofinsProdutos(cstCOFINS, grupoItem, valorProduto, mapa, qtdeProdutos);
            String cstPIS = getCSTPis(grupoItem, uCpfCnpj);
            preencherPisProdutos(cstPIS, grupoItem, valorProduto, mapa, qtdeProdutos);
        }

    }

    /**
     * Called only for its effect on the reader's position ahead of sequential reads; the returned
     * group is discarded.
     */
    private void resetarLeitor(LeitorTextoDelimitado leitor) {
        leitor.getGrupo("IDE");
    }

    /**
     * Computes base as unit price times quantity and value as base times rate/100; with "10.00",
     * "2" and "7.6" the base is 20.00 and the value 20.00 times 0.076 = 1.52000, written with that
     * scale.
     */
    private void preencherCofinsProdutos(String cstCofins,
            Grupo gitem,
            String valorProduto,
            LinkedHashMap<String, String> mapa,
            String quantidadeProdutos) {

        if (StringUtils.isEmpty(getCampo(gitem, GRUPO_ITEM_ALIQUOTA_COFINS))) {
            return;
        }

        try {
            BigDecimal aliquota = new BigDecimal(getCampo(gitem, GRUPO_ITEM_ALIQUOTA_COFINS));
            BigDecimal valorBaseCalculoBigDecimal = new BigDecimal(valorProduto).multiply(new BigDecimal(quantidadeProdutos));
            // Dividing by 100 always has an exact decimal result, so divide without a MathContext
            // cannot throw ArithmeticException here.
            BigDecimal valorCofinsBigDecimal = valorBaseCalculoBigDecimal.multiply(aliquota.divide(BigDecimal.valueOf(100)));

            mapa.put(CAMPO_COFINS_ALIQ, getCampo(gitem, GRUPO_ITEM_ALIQUOTA_COFINS));
            mapa.put(CAMPO_COFINS_CST, cstCofins);
            mapa.put(CAMPO_COFINS_VBC, String.valueOf(valorBaseCalculoBigDecimal));
            mapa.put(CAMPO_VCOFINS, valorCofinsBigDecimal.toString().replace(",", "."));
            // The quantity and computed value also fill the quantity-based columns.
            mapa.put("cofinsQBCProd", quantidadeProdutos);
            mapa.put("cofinsVAliqProd", valorCofinsBigDecimal.toString().replace(",", "."));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Falha ao converter valores do grupo de COFINS do produto", e);
        }

    }

    /**
     * Same calculation as COFINS with the PIS rate; "10.00", "2" and "1.65" give base 20.00 and
     * value 20.00 times 0.0165 = 0.330000.
     */
    private void preencherPisProdutos(String cstPIS,
            Grupo gitem,
            String valorProduto,
            LinkedHashMap<String, String> mapa,
            String quantidadeProdutos) {

        if (StringUtils.isEmpty(getCampo(gitem, GRUPO_ITEM_ALIQUOTA_PIS))) {
            return;
        }

        try {
            BigDecimal aliquota = new BigDecimal(getCampo(gitem, GRUPO_ITEM_ALIQUOTA_PIS));
            BigDecimal valorBaseCalculoDouble = new BigDecimal(valorProduto).multiply(new BigDecimal(quantidadeProdutos));
            String valorPisBigDecimal = valorBaseCalculoDouble.multiply(aliquota.divide(BigDecimal.valueOf(100))).toString().replace(",", ".");

            mapa.put(CAMPO_PIS_ALIQ, getCampo(gitem, GRUPO_ITEM_ALIQUOTA_PIS));
            mapa.put(CAMPO_PIS_CST, cstPIS);
            mapa.put(CAMPO_PIS_VBC, String.valueOf(valorBaseCalculoDouble));
            mapa.put(CAMPO_VPIS, valorPisBigDecimal);
            mapa.put("pisQBCProd", quantidadeProdutos);
            mapa.put("pisVAliqProd", valorPisBigDecimal);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Falha ao converter valores do grupo de PIS do produto", e);
        }

    }

    /**
     * Trims the field and turns null into "", which the classification and default logic rely on.
     */
    protected String getCampo(LeitorTextoDelimitado.Grupo grupo, int posicao) {
        return StringUtils.trimToEmpty(grupo.getCampo(posicao));
    }

    /**
     * Defines every PROD column and its position; changing the order or adding keys changes the
     * layout of every item line.
     */
    private LinkedHashMap<String, String> getMapaOrdenadoDePosicoesDoProduto() {
        LinkedHashMap<String, String> mapa = new LinkedHashMap<>();
        mapa.put("cProd", "");
        mapa.put("cEAN", "");
        mapa.put("xProd", "");
        mapa.put("NCM", "");
        mapa.put("CEST", "");
        mapa.put("EXTIPI", "");
        mapa.put("CFOP", "");
        mapa.put("uCom", "");
        mapa.put("qCom", "");
        mapa.put("vUnCom", "");
        mapa.put("vDesc", "");
        mapa.put("infAdProd", "");
        mapa.put("icmsOrig", "");
        mapa.put("icmsCSOSN", "");
        mapa.put("icmsCST", "");
        mapa.put("icmsModBC", "");
        mapa.put("icmsPRedBC", "");
        mapa.put("icmsIssVBC", "");
        mapa.put("icmsIssVAliq", "");
        mapa.put("icmsModBCST", "");
        mapa.put("icmsPMVAST", "");
        mapa.put("icmsPRedBCST", "");
        mapa.put("icmsVBCST", "");
        mapa.put("icmsPICMSST", "");
        mapa.put("icmsVICMSOp", "");
        mapa.put("icmsPDif", "");
        mapa.put("icmsVICMSDif", "");
        mapa.put("icmsPCredSN", "");
        mapa.put("icmsVCredSN", "");
        mapa.put("icmsvICMSDeson", "");
        mapa.put("icmsMotDesICMS", "");
        mapa.put("pisCST", "");
        mapa.put("pisVBC", "");
        mapa.put("pisAliq", "");
        mapa.put("pisQBCProd", "");
        mapa.put("pisVAliqProd", "");
        mapa.put("pisVPIS", "");
        mapa.put("cofinsCST", "");
        mapa.put("cofinsVBC", "");
        mapa.put("cofinsAliq", "");
        mapa.put("cofinsQBCProd", "");
        mapa.put("cofinsVAliqProd", "");
        mapa.put("cofinsVCOFINS", "");
        mapa.put("issCListServ", "");
        mapa.put("issIndISS", "");
        mapa.put("issIndIncentivo", "");
        mapa.put("vTotTrib", "");
        mapa.put("totDesc", "");
        mapa.put("vFrete", "");
        mapa.put("vOutros", "");
        mapa.put("redvIcmsBCPisCofins", "");
        mapa.put("cEANTrib", "");
        mapa.put("pST", "");
        mapa.put("indEscala", "");
        mapa.put("CNPJFab", "");
        mapa.put(CAMPO_C_BENEF, "");
        mapa.put("icmsPFCP", "");
        return mapa;
    }

    /**
     * Returns the item's trimmed CEST, or the temporary default only when that is empty and the
     * CST is ICMS_CST_COM_ST.
     */
    private String getCest(Grupo gitem, String icmsCST) {
        String valorCest = StringUtils.trimToEmpty(gitem.getCampo(GRUPO_ITEM_VALOR_CEST));
        if (StringUtils.isEmpty(valorCest) && ICMS_CST_COM_ST.equals(icmsCST)) {
            return CEST_DEFAULT_TEMPORARIO;
        }
        return valorCest;
    }

    /**
     * Accepts an IDE group of 5 or 6 fields, otherwise throws ConversaoException; writes five IDE
     * fields and the complementary info, each followed by a pipe.
     */
    String obterLinhaIde(LeitorTextoDelimitado leitor, String infCpl) throws ConversaoException {
        LeitorTextoDelimitado.Grupo ide = leitor.getGrupo("IDE");
        int idePossibilidades1 = 5;
        int idePossibilidades2 = 6;
        if (ide.length() < idePossibilidades1 || ide.length() > idePossibilidades2) {
            throw new ConversaoException(
                    MensagemBuilder.mensagemRejeicaoFalhaConversaoTXTOobj(),
                    "Grupo IDE nao possui a quantidade de campos esperada (5 ou 6)");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("IDE|").append(ide.getCampo(GRUPO_IDE_CNPJ_EMITENTE)).append("|");
        sb.append(ide.getCampo(GRUPO_IDE_NUMERO_NOTA_FISCAL)).append("|");
        sb.append(ide.getCampo(GRUPO_IDE_SERIE)).append("|");
        sb.append(ide.getCampo(GRUPO_IDE_TIPO_IMPRESSAO)).append("|");
        sb.append(ide.getCampo(GRUPO_IDE_ID_PDV)).append("|");
        sb.append(infCpl).append("|");

        return sb.toString();
    }

    /**
     * Emits a DEST line only when the document field is non-empty; J puts it in the first column,
     * F in the second, any other type in the third.
     */
    String obterInformacoesDestinatario(Grupo grupoH1) {
        if(grupoH1 == null){
            return "";
        }
        String tipo = grupoH1.getCampo(GRUPO_H1_TIPO_DESTINATARIO);
        String nome = grupoH1.getCampo(GRUPO_H1_NOME_DESTINATARIO);
        String cpfCnpj = grupoH1.getCampo(GRUPO_H1_CPF_CNPJ_DESTINATARIO);

        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(cpfCnpj)) {
            sb.append("DEST|");

            // For type J and "123" with name "Ana" the result is DEST|123|||Ana||||| followed by
            // CRLF.
            if ("J".equals(tipo)) {
                sb.append(cpfCnpj).append("||");
            } else if ("F".equals(tipo)) {
                sb.append("|").append(cpfCnpj).append("|");
            } else if (StringUtils.isNotBlank(cpfCnpj)) {
                sb.append("||").append(cpfCnpj);
            }

            sb.append("|");
            if (!StringUtils.isEmpty(nome)) {
                sb.append(nome);
            }
            sb.append("|||||");
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Writes the address fields in fixed order; complement, CEP and phone are added only when not
     * blank, and three pipes separate CEP from phone.
     */
    String obterInformacoesEnderecoDestinatario(Grupo grupoH1a){
        if(grupoH1a == null){
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("ENDERDEST|");

        sb.append(grupoH1a.getCampo(GRUPO_H1A_LOGRADOURO)); //logradouro
        sb.append("|");
        sb.append(grupoH1a.getCampo(GRUPO_H1A_NUMERO)); //numero
        sb.append("|");

        if(StringUtils.isNotBlank(grupoH1a.getCampo(GRUPO_H1A_COMPLEMENTO))){
           sb.append(grupoH1a.getCampo(GRUPO_H1A_COMPLEMENTO)); //complemento
        }
        sb.append("|");

        sb.append(grupoH1a.getCampo(GRUPO_H1A_BAIRRO)); //bairro
        sb.append("|");
        sb.append(grupoH1a.getCampo(GRUPO_H1A_CODIGO_MUNICIPIO)); //código do município
        sb.append("|");
        sb.append(grupoH1a.getCampo(GRUPO_H1A_X_MUNICIPIO)); //cidade
        sb.append("|");
        sb.append(grupoH1a.getCampo(GRUPO_H1A_UF)); //estado ou UF (uf)
        sb.append("|");
        if(StringUtils.isNotBlank(grupoH1a.getCampo(GRUPO_H1A_CEP))){
            sb.append(grupoH1a.getCampo(GRUPO_H1A_CEP)); //CEP
        }
        sb.append("|||");
        if(StringUtils.isNotBlank(grupoH1a.getCampo(GRUPO_H1A_FONE))){
            sb.append(grupoH1a.getCampo(GRUPO_H1A_FONE)); //telefone
        }
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * Looks the trimmed code up in the mapping file; null gives "", and an unmapped code gives the
     * OUTROS type.
     */
    String substituirTPag(String tpagMicros) {
        if (tpagMicros == null) {
            LOGGER.error("Nenhum tipo de pagamento fornecido");
            return "";
        }
        if (mapeamentoPagamento.containsKey(tpagMicros.trim())) {
            return mapeamentoPagamento.getString(tpagMicros.trim());
        }
        LOGGER.error("Falha ao converter o tipo de pagamento {}, marcarei como {}",
                tpagMicros,
                TIPO_PAGAMENTO.OUTROS.getTipo().toString() + ".");
        return TIPO_PAGAMENTO.OUTROS.getTipo().toString();
    }

    /**
     * Input and output formats identify this converter in the integration pipeline.
     */
    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFCE_TXT_MICROS;
    }

    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFE_TXT_SP;
    }

    public VERSAO_ME getVersaoME() {
        return this.versao;
    }

    /**
     * Reported as not supporting validation.
     */
    @Override
    protected boolean suportaValidacao() {
        return false;
    }

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        // Besides its own version, accepts the two CF-e versions listed here.
        return (versao == this.versao) || (versao == VERSAO_ME.CFE_0_06) || (versao == VERSAO_ME.CFE_0_07);
    }

}
