/*
 * Sets up the shared Sovos JSON to simplified TXT conversion for NFC-e 4.00. Change is written
 * only when positive.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;
import br.com.zenmeren.util.Numero;

/**
 * Converte NFCeJSONSovos em TXT Simplificado<br>
 */
public class PreConversorEnvioNfceJsonSovosToTxtSimpli extends AbstractPreConversorEnvioDfeJsonSovosToTxtSimpli {

    public PreConversorEnvioNfceJsonSovosToTxtSimpli() {
        super(VERSAO_ME.NFCE_4_00, MODELO_ME.NFCE);
    }

    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFCE_JSON_SOVOS;
    }

    @Override
    protected String obterVTroco(final Double vTroco) {
        // A value above zero is formatted by Numero.decimais with 2 decimals. Zero or a negative
        // value gives "".
        return vTroco > 0 ? Numero.decimais(vTroco, 2) : "";
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFCE_TXT_SIMPLIFICADO;
    }
}
