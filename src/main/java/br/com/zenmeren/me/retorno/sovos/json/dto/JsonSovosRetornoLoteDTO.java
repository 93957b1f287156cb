/*
 * Jackson binding for one document in a batch reply: the authorized flag and status, document
 * number and series, access key and lookup URL, protocol number and date, QR code link,
 * contingency data, recipient, items, payments and totals. Recipient, items and payments reuse the
 * DTO classes of the reception package. Unknown keys are ignored, and values are taken as sent,
 * with no checks beyond Jackson's type binding.
 */
package br.com.zenmeren.me.retorno.sovos.json.dto;

import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosDestinatarioDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosItensDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosPagamentoDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosRetornoLoteDTO {

    /**
     * additional_info kept verbatim as free text; null when absent.
     */
    @JsonProperty("additional_info")
    private String infadic;

    /**
     * Primitive boolean: a reply lacking authorized reads as false, the same as a refusal.
     */
    @JsonProperty("authorized")
    private boolean autorizado;

    /**
     * Nested contingency object; null when the key is absent.
     */
    @JsonProperty("contingency")
    private JsonSovosRetContingenciaDTO contingencia;

    /**
     * Integer wrappers keep an absent number as null, distinct from 0; unboxing them without a
     * check throws NullPointerException.
     */
    @JsonProperty("document_number")
    private Integer numeroDoc;

    @JsonProperty("document_series")
    private Integer serieDoc;

    /**
     * fit_status_code is a second status code held as text, separate from status_code.
     */
    @JsonProperty("fit_status_code")
    private String fitStatusCode;

    /**
     * The reply's id key lands in orderId.
     */
    @JsonProperty("id")
    private String orderId;

    @JsonProperty("invoice_access_key")
    private String chaveAcesso;

    @JsonProperty("invoice_access_key_search_url")
    private String urlConsultaChaveAcesso;

    @JsonProperty("message")
    private String mensagem;

    /**
     * Lists are null when the key is absent and empty for []; the setters store and the getters
     * return the same list instance, so changes through either side show in this DTO.
     */
    @JsonProperty("items")
    private List<JsonSovosItensDTO> itens;

    @JsonProperty("payments")
    private List<JsonSovosPagamentoDTO> pagamentos;

    /**
     * Protocol date kept as raw text; it is not parsed or reformatted here.
     */
    @JsonProperty("protocol_date")
    private String dataHoraAutorizacao;

    /**
     * Long: a non-numeric or out-of-range protocol_number fails binding.
     */
    @JsonProperty("protocol_number")
    private Long protocolo;

    @JsonProperty("qr_code_url")
    private String qrCode;

    @JsonProperty("recipient_person")
    private JsonSovosDestinatarioDTO destinatario;

    @JsonProperty("sefaz_info")
    private String motivoSefaz;

    /**
     * The accessors getcStatSefaz/setcStatSefaz keep the lower-case c, which gives the same
     * implicit property name as the field, so all three stay tied to status_code.
     */
    @JsonProperty("status_code")
    private String cStatSefaz;

    /**
     * Nested totals whose tax amounts stay as strings; null when absent.
     */
    @JsonProperty("totals")
    private JsonSovosRetTotaisDTO totais;

    public String getInfadic() {
        return infadic;
    }

    public void setInfadic(String infadic) {
        this.infadic = infadic;
    }

    public boolean isAutorizado() {
        return autorizado;
    }

    public void setAutorizado(boolean autorizado) {
        this.autorizado = autorizado;
    }

    public JsonSovosRetContingenciaDTO getContingencia() {
        return contingencia;
    }

    public void setContingencia(JsonSovosRetContingenciaDTO contingencia) {
        this.contingencia = contingencia;
    }

    public Integer getNumeroDoc() {
        return numeroDoc;
    }

    public void setNumeroDoc(Integer numeroDoc) {
        this.numeroDoc = numeroDoc;
    }

    public Integer getSerieDoc() {
        return serieDoc;
    }

    public void setSerieDoc(Integer serieDoc) {
        this.serieDoc = serieDoc;
    }

    public String getFitStatusCode() {
        return fitStatusCode;
    }

    public void setFitStatusCode(String fitStatusCode) {
        this.fitStatusCode = fitStatusCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getChaveAcesso() {
        return chaveAcesso;
    }

    public void setChaveAcesso(String chaveAcesso) {
        this.chaveAcesso = chaveAcesso;
    }

    public String getUrlConsultaChaveAcesso() {
        return urlConsultaChaveAcesso;
    }

    public void setUrlConsultaChaveAcesso(String urlConsultaChaveAcesso) {
        this.urlConsultaChaveAcesso = urlConsultaChaveAcesso;
    }

    public JsonSovosDestinatarioDTO getDestinatario() {
        return destinatario;
    }

    public void setDestinatario(JsonSovosDestinatarioDTO destinatario) {
        this.destinatario = destinatario;
    }

    public String getMotivoSefaz() {
        return motivoSefaz;
    }

    public void setMotivoSefaz(String motivoSefaz) {
        this.motivoSefaz = motivoSefaz;
    }

    public String getcStatSefaz() {
        return cStatSefaz;
    }

    public void setcStatSefaz(String cStatSefaz) {
        this.cStatSefaz = cStatSefaz;
    }

    public JsonSovosRetTotaisDTO getTotais() {
        return totais;
    }

    public void setTotais(JsonSovosRetTotaisDTO totais) {
        this.totais = totais;
    }

    public String getMensagem() {
        return mensagem;
    }

    public void setMensagem(String mensagem) {
        this.mensagem = mensagem;
    }

    public List<JsonSovosItensDTO> getItens() {
        return itens;
    }

    public void setItens(List<JsonSovosItensDTO> itens) {
        this.itens = itens;
    }

    public List<JsonSovosPagamentoDTO> getPagamentos() {
        return pagamentos;
    }

    public void setPagamentos(List<JsonSovosPagamentoDTO> pagamentos) {
        this.pagamentos = pagamentos;
    }


    public String getDataHoraAutorizacao() {
        return dataHoraAutorizacao;
    }

    public void setDataHoraAutorizacao(String dataHoraAutorizacao) {
        this.dataHoraAutorizacao = dataHoraAutorizacao;
    }


    public String getQrCode() {
        return qrCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public Long getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(Long protocolo) {
        this.protocolo = protocolo;
    }
}
