/*
 * Jackson binding for an object holding a nanos integer; unknown keys are ignored and a missing
 * nanos leaves the field null.
 */
package br.com.zenmeren.me.retorno.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosDataAutorizacaoDTO {

    @JsonProperty("nanos")
    private Integer nanos;

    public Integer getNanos() {
        return nanos;
    }

    public void setNanos(Integer nanos) {
        this.nanos = nanos;
    }

}
