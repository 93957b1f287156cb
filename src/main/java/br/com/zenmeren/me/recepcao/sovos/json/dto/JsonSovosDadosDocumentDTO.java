/*
 * Holds the document block of an order payload as Jackson binds it: six JSON keys mapped to fields
 * by @JsonProperty, with plain getters and setters for the code that reads or fills them. It is
 * nested under the document key of JsonSovosDocumentDTO and travels with it.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys in the incoming JSON are skipped instead of failing deserialization, so extra
 * fields in the payload do not break binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosDadosDocumentDTO {

    @JsonProperty(value = "doc-no")
    private String cnpjEmitente;
    
    @JsonProperty(value = "tax_rtd_code")
    private String codigoRtd;
    
    @JsonProperty(value = "final_consumer")
    private String indFinal;

    @JsonProperty(value = "intermediary")
    private String indintermed;

    /**
     * A primitive boolean: when the key is absent the value stays false, so false cannot be told
     * apart from a missing key.
     */
    @JsonProperty(value = "presence_consumer")
    private boolean indPres;

    @JsonProperty(value = "additional_info")
    private String infAdic;

    public String getCnpjEmitente() {
        return this.cnpjEmitente;
    }

    public void setCnpjEmitente(String cnpjEmitente) {
        this.cnpjEmitente = cnpjEmitente;
    }

    public String getCodigoRtd() {
        return this.codigoRtd;
    }

    public void setCodigoRtd(String codigoRtd) {
        this.codigoRtd = codigoRtd;
    }

    public String getIndFinal() {
        return this.indFinal;
    }

    public void setIndFinal(String indFinal) {
        this.indFinal = indFinal;
    }

    public String getIndintermed() {
        return this.indintermed;
    }

    public void setIndintermed(String indintermed) {
        this.indintermed = indintermed;
    }

    public boolean getIndPres() {
        return this.indPres;
    }

    public void setIndPres(boolean indPres) {
        this.indPres = indPres;
    }

    public String getInfAdic() {
        return this.infAdic;
    }

    public void setInfAdic(String infAdic) {
        this.infAdic = infAdic;
    }

}
