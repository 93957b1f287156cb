/*
 * Jackson binding for the totals object, holding the federal and state tax totals as raw text;
 * unknown keys are ignored.
 */
package br.com.zenmeren.me.retorno.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosRetTotaisDTO {

    /**
     * Strings, not numbers: each is null when its key is absent, so any numeric conversion of
     * these totals must handle null.
     */
    @JsonProperty("totalTaxesFederal")
    private String totalFederal;

    @JsonProperty("totalTaxesState")
    private String totalEstadual;

    public String getTotalFederal() {
        return totalFederal;
    }

    public void setTotalFederal(String totalFederal) {
        this.totalFederal = totalFederal;
    }

    public String getTotalEstadual() {
        return totalEstadual;
    }

    public void setTotalEstadual(String totalEstadual) {
        this.totalEstadual = totalEstadual;
    }

}
