/*
 * Binds an intermediary entry with a cnpj and a name; both are plain strings that stay null when
 * their keys are absent, and unknown keys are ignored.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"cnpj","name"})
public class JsonSovosIntermediarioDTO {

    @JsonProperty(value = "cnpj")
    private String cnpjIntermed;

    @JsonProperty(value = "name")
    private String nomeIntermed;

    public String getCnpjIntermed() {
        return cnpjIntermed;
    }

    public void setCnpjIntermed(String cnpjIntermed) {
        this.cnpjIntermed = cnpjIntermed;
    }

    public String getNomeIntermed() {
        return nomeIntermed;
    }

    public void setNomeIntermed(String nomeIntermed) {
        this.nomeIntermed = nomeIntermed;
    }

    
}
