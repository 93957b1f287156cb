/*
 * Zero-based field positions for each group tag of the MICROS pipe-delimited text, passed to
 * LeitorTextoDelimitado.Grupo.getCampo. For example, getCampo(GRUPO_IDE_CNPJ_EMITENTE) on the IDE
 * group reads field 0 as the issuer CNPJ. Each comment header names the group that the constants
 * below it index. A position means something only within its own group, so the same number recurs
 * across groups.
 */
package br.com.zenmeren.me.recepcao.micros;

/**
 * Classe que contem apenas constantes utilizadas nas classes do padrao Txt Micros.
 * Todas as constantes sao finais e acessiveis apenas no mesmo pacote.
 */
public final class ConstantesPosicionaisTxtMicros {
    // "IDE":
    static final int GRUPO_IDE_CNPJ_EMITENTE = 0;
    /**
     * IDE fields run from 0 to 4: CNPJ, number, series, print type and PDV id.
     */
    static final int GRUPO_IDE_NUMERO_NOTA_FISCAL = 1;
    static final int GRUPO_IDE_SERIE = 2;
    static final int GRUPO_IDE_TIPO_IMPRESSAO = 3;
    static final int GRUPO_IDE_ID_PDV = 4;

    // "H1":
    static final int GRUPO_H1_TIPO_DESTINATARIO = 0;
    static final int GRUPO_H1_NOME_DESTINATARIO = 1;
    static final int GRUPO_H1_CPF_CNPJ_DESTINATARIO = 2;

    // "H1A":
    static final int GRUPO_H1A_LOGRADOURO = 0;
    /**
     * H1A carries the recipient address in nine fields, positions 0 through 8.
     */
    static final int GRUPO_H1A_NUMERO = 1;
    static final int GRUPO_H1A_COMPLEMENTO = 2;
    static final int GRUPO_H1A_BAIRRO = 3;
    static final int GRUPO_H1A_CODIGO_MUNICIPIO = 4;
    static final int GRUPO_H1A_X_MUNICIPIO = 5;
    static final int GRUPO_H1A_UF = 6;
    static final int GRUPO_H1A_CEP = 7;
    static final int GRUPO_H1A_FONE = 8;

    // "H2":
    static final int GRUPO_H2_NUMERO_PEDIDO = 1;

    // "H3":
    static final int GRUPO_H3_MENSAGEM_HOTELARIA = 0;

    // "ITEM":
    static final int GRUPO_ITEM_CODIGO_PRODUTO = 0;
    /**
     * ITEM is the widest group, with 23 fields at positions 0 to 22, and CFOP sits at the last
     * one.
     */
    static final int GRUPO_ITEM_X_PRODUTO = 1;
    static final int GRUPO_ITEM_QTD_PRODUTO = 2;
    static final int GRUPO_ITEM_VALOR_PRODUTO = 3;
    static final int GRUPO_ITEM_VALOR_TOTAL = 4;
    static final int GRUPO_ITEM_VALOR_ALIQ = 5;
    static final int GRUPO_ITEM_VALOR_DESCONTO = 6;
    static final int GRUPO_ITEM_NCM = 7;
    static final int GRUPO_ITEM_VALOR_CEST = 8;
    static final int GRUPO_ITEM_ALIQUOTA_PIS = 9;
    static final int GRUPO_ITEM_ALIQUOTA_COFINS = 10;
    static final int GRUPO_ITEM_CST_PIS = 11;
    static final int GRUPO_ITEM_CST_COFINS = 12;
    static final int GRUPO_ITEM_TOTAL_DESCONTO = 13;
    static final int GRUPO_ITEM_VALOR_OUTROS = 14;
    static final int GRUPO_ITEM_DEVE_DEDUZIR_VICMS_DO_VBC_PIS_COFINS = 15;
    static final int GRUPO_ITEM_VALOR_BC_ICMS = 16;
    static final int GRUPO_ITEM_ALIQUOTA_REDUCAO_BC_ICMS = 17;
    static final int GRUPO_ITEM_ICMS_CST = 18;
    static final int GRUPO_ITEM_CODIGO_BENEFICIO_FISCAL = 19;
    static final int GRUPO_ITEM_CEAN = 20;
    static final int GRUPO_ITEM_CEAN_TRIB = 21;
    static final int GRUPO_ITEM_CFOP = 22;

    // Pagamento:
    static final int GRUPO_PAGAMENTO_TIPO_PAGAMENTO = 0;
    /**
     * Position 1 has no constant in this payment block, so the values jump from 0 to 2.
     */
    static final int GRUPO_PAGAMENTO_VALOR_PAGAMENTO = 2;
    static final int GRUPO_PAGAMENTO_TP_INTEGRA = 3;
    static final int GRUPO_PAGAMENTO_CNPJ_CARTAO = 4;
    static final int GRUPO_PAGAMENTO_TIPO_BANDEIRA = 5;
    static final int GRUPO_PAGAMENTO_CODIGO_AUTENTICACAO = 6;
    static final int GRUPO_PAGAMENTO_DESCRICAO_PAGAMENTO = 7;

    // Transporte:
    static final int GRUPO_TRANSPORTE_MOD_FRETE = 0;
    static final int GRUPO_TRANSPORTE_CNPJ_TRANSPORTADOR = 1;

    // Intermediário:
    static final int GRUPO_INTERMEDIARIO_CNPJ = 0;
    static final int GRUPO_INTERMEDIARIO_IDENTIFICACAO = 1;

    // Pagamento:
    static final int GRUPO_PAGAMENTO_POS_ID = 4;
    /**
     * This second payment block reuses indexes of the first. Position 4 is also CNPJ_CARTAO, and
     * position 7 is also DESCRICAO_PAGAMENTO and CODIGO_CREDENCIADORA_POS, so several names read
     * the same field position.
     */
    static final int GRUPO_PAGAMENTO_CODIGO_PAGAMENTO = 7;
    static final int GRUPO_PAGAMENTO_ICMS_BASE = 8;
    static final int GRUPO_PAGAMENTO_PARCELAS = 9;
    static final int GRUPO_PAGAMENTO_BIN = 10;
    static final int GRUPO_PAGAMENTO_DONO_CARTAO = 11;
    static final int GRUPO_PAGAMENTO_DATA_EXPIRACAO = 12;
    static final int GRUPO_PAGAMENTO_INSTITUICAO_FINANCEIRA = 13;
    static final int GRUPO_PAGAMENTO_ULTIMOS_DIGITOS = 14;
    static final int GRUPO_PAGAMENTO_CODIGO_CREDENCIADORA_POS = 7;
    /**
     * The TEF credenciadora sits at 15, after the card fields at 8 to 14, while the POS one shares
     * position 7.
     */
    static final int GRUPO_PAGAMENTO_CODIGO_CREDENCIADORA_TEF = 15;

    // Informação complementar:
    static final int GRUPO_CPL_INFORMACAO = 0;

    // "T"
    static final int GRUPO_T_VALOR_TROCO = 0;

    // "G"
    static final int GRUPO_G_IND_PRES = 0;
    /**
     * G holds the presence indicator at 0 and the intermediary indicator at 1.
     */
    static final int GRUPO_G_IND_INTERMED = 1;

    /**
     * The private constructor keeps the class from being instantiated. Callers use a static import
     * of the constants, as ConversorEnvioNFCeMicros does.
     */
    private ConstantesPosicionaisTxtMicros() {}
}
