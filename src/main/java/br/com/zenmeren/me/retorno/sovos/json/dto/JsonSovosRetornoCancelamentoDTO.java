/*
 * Extends the cancellation DTO with the fields of the cancellation reply: event identity, dates,
 * type and message, status codes, protocol number and the revoked flag. Unknown reply keys are
 * ignored, so extra fields in the reply don't break binding.
 */
package br.com.zenmeren.me.retorno.sovos.json.dto;

import br.com.zenmeren.me.recepcao.sovos.json.dto.cancelamento.JsonSovosCancelamentoDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosRetornoCancelamentoDTO extends JsonSovosCancelamentoDTO {

    /**
     * Both event timestamps stay as raw text; no date parsing or format check happens here.
     */
    @JsonProperty("event_date")
    private String dataHoraEvento;

    @JsonProperty("event_id")
    private String idEvento;

    @JsonProperty("event_message")
    private String mensagemEvento;

    @JsonProperty("event_registration_date")
    private String dataHoraRegistroEvento;

    /**
     * event_type is free text; no set of allowed values is checked.
     */
    @JsonProperty("event_type")
    private String tipoEvento;

    /**
     * Status codes are held as strings, so comparisons are textual and a missing key gives null.
     */
    @JsonProperty("fit_status_code")
    private String fitStatusCode;

    /**
     * Long here, whereas the disablement reply keeps protocol_number as a String; a value that
     * isn't numeric within long range fails deserialisation of the whole reply.
     */
    @JsonProperty("protocol_number")
    private Long protocolo;

    @JsonProperty("response_message")
    private String mensagemSefaz;

    /**
     * Primitive boolean: an absent revoked key reads as false, the same as an explicit false.
     */
    @JsonProperty("revoked")
    private boolean cancelado;

    @JsonProperty("sefaz_status_code")
    private String cstatSefaz;

    public String getDataHoraEvento() {
        return dataHoraEvento;
    }

    public void setDataHoraEvento(String dataHoraEvento) {
        this.dataHoraEvento = dataHoraEvento;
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

    public String getDataHoraRegistroEvento() {
        return dataHoraRegistroEvento;
    }

    public void setDataHoraRegistroEvento(String dataHoraRegistroEvento) {
        this.dataHoraRegistroEvento = dataHoraRegistroEvento;
    }

    public String getTipoEvento() {
        return tipoEvento;
    }

    public void setTipoEvento(String tipoEvento) {
        this.tipoEvento = tipoEvento;
    }

    public String getFitStatusCode() {
        return fitStatusCode;
    }

    public void setFitStatusCode(String fitStatusCode) {
        this.fitStatusCode = fitStatusCode;
    }

    public Long getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(Long protocolo) {
        this.protocolo = protocolo;
    }

    public String getMensagemSefaz() {
        return mensagemSefaz;
    }

    public void setMensagemSefaz(String mensagemSefaz) {
        this.mensagemSefaz = mensagemSefaz;
    }

    @JsonIgnore
    public boolean isCancelado() {
        return cancelado;
    }

    public void setCancelado(boolean cancelado) {
        this.cancelado = cancelado;
    }

    public String getCstatSefaz() {
        return cstatSefaz;
    }

    public void setCstatSefaz(String cstatSefaz) {
        this.cstatSefaz = cstatSefaz;
    }
}
