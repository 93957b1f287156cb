/*
 * Extends the disablement DTO with the fields of its reply: the disabled flag, event id, message
 * and registration date, protocol number, response message, status code and a nested issuer
 * object. Unknown keys are ignored.
 */
package br.com.zenmeren.me.retorno.sovos.json.dto;

import br.com.zenmeren.me.recepcao.sovos.json.dto.inutilizacao.JsonSovosInutilizacaoDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosRetornoInutilizacaoDTO extends JsonSovosInutilizacaoDTO{

    /**
     * Primitive boolean, so a reply without disabled reads as false rather than as unknown.
     */
    @JsonProperty("disabled")
    private boolean disabled;

    @JsonProperty("event_id")
    private String idEvento;

    @JsonProperty("event_message")
    private String mensagemEvento;

    /**
     * Registration date kept as raw text, unparsed.
     */
    @JsonProperty("event_registration_date")
    private String dataRegistroEvento;

    /**
     * String here, unlike the Long protocol_number in the cancellation reply, so any scalar value
     * binds and none is checked as numeric.
     */
    @JsonProperty("protocol_number")
    private String numeroProtocolo;

    @JsonProperty("response_message")
    private String mensagemSefaz;

    /**
     * Status code kept as text; null when absent.
     */
    @JsonProperty("sefaz_status_code")
    private String cstatSefaz;

    /**
     * Nested issuer object bound by its own DTO; null when the key is missing, so getEmitente
     * callers must check before use.
     */
    @JsonProperty("issuer")
    private JsonSovosRetInutilizacaoEmitenteDTO emitente;

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getIdEvento() {
        return idEvento;
    }

    public void setIdEvento(String idEvento) {
        this.idEvento = idEvento;
    }

    public String getMensagemEvento() {
        return mensagemEvento;
    }

    public void setMensagemEvento(String mensagemEvento) {
        this.mensagemEvento = mensagemEvento;
    }

    public String getDataRegistroEvento() {
        return dataRegistroEvento;
    }

    public void setDataRegistroEvento(String dataRegistroEvento) {
        this.dataRegistroEvento = dataRegistroEvento;
    }

    public String getNumeroProtocolo() {
        return numeroProtocolo;
    }

    public void setNumeroProtocolo(String numeroProtocolo) {
        this.numeroProtocolo = numeroProtocolo;
    }

    public String getMensagemSefaz() {
        return mensagemSefaz;
    }

    public void setMensagemSefaz(String mensagemSefaz) {
        this.mensagemSefaz = mensagemSefaz;
    }

    public String getCstatSefaz() {
        return cstatSefaz;
    }

    public void setCstatSefaz(String cstatSefaz) {
        this.cstatSefaz = cstatSefaz;
    }

    public JsonSovosRetInutilizacaoEmitenteDTO getEmitente() {
        return emitente;
    }

    public void setEmitente(JsonSovosRetInutilizacaoEmitenteDTO emitente) {
        this.emitente = emitente;
    }

}
