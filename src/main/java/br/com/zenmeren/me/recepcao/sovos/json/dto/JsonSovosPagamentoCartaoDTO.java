/*
 * Binds the card details of a payment (authorization number, cnpj, integration type and
 * processor), all kept as strings; unknown keys are ignored.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"authorization_number","cnpj","integration_type","processor"})
public class JsonSovosPagamentoCartaoDTO {

    // On input either authoriaztion_number or authorization_number fills cAut; on output the key
    // written is authoriaztion_number, the @JsonProperty name.
    @JsonProperty(value = "authoriaztion_number")
    @JsonAlias({"authorization_number"})
    private String cAut;
    
    @JsonProperty(value = "cnpj")
    private String cnpj;
    
    @JsonProperty(value = "integration_type")
    private String tpIntegra;
    
    @JsonProperty(value = "processor")
    private String tBand;

    // The lower-case c after get keeps the implicit property name cAut, so Jackson merges this
    // getter with the annotated field.
    public String getcAut() {
        return this.cAut;
    }

    public void setcAut(String cAut) {
        this.cAut = cAut;
    }

    public String getCnpj() {
        return this.cnpj;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public String getTpIntegra() {
        return this.tpIntegra;
    }

    public void setTpIntegra(String tpIntegra) {
        this.tpIntegra = tpIntegra;
    }

    // By the same rule gettBand maps to the implicit name tBand and joins the processor property.
    public String gettBand() {
        return this.tBand;
    }

    public void settBand(String tBand) {
        this.tBand = tBand;
    }



}
