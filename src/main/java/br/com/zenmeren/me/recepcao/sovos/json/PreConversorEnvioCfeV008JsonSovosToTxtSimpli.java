/*
 * Sets up the shared Sovos JSON to simplified TXT conversion for CF-e 0.08, model SAT_CFE. Change
 * is never written for this model.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.FORMATO_INTEGRACAO;

/**
 * Converte CF-e JSON Sovos 0.08 em TXT Simplificado<br>
 */
public class PreConversorEnvioCfeV008JsonSovosToTxtSimpli extends AbstractPreConversorEnvioDfeJsonSovosToTxtSimpli {

    public PreConversorEnvioCfeV008JsonSovosToTxtSimpli() {
        super(VERSAO_ME.CFE_0_08, MODELO_ME.SAT_CFE);
    }

    public FORMATO_INTEGRACAO getFormatoEntrada() {
        return FORMATO_INTEGRACAO.NFCE_JSON_SOVOS;
    }

    @Override
    public FORMATO_INTEGRACAO getFormatoSaida() {
        return FORMATO_INTEGRACAO.NFCE_TXT_SIMPLIFICADO;
    }

    @Override
    public String obterVTroco(final Double vTroco) {
        // Always empty, whatever the value, so change is left out of the TXT for CF-e.
        return "";
    }

}
