/*
 * Binds one payment entry: an acquirer code, card details nested in JsonSovosPagamentoCartaoDTO, a
 * deferred flag, change, description, method and value. Amounts such as payment_value and
 * payment_change are held as strings, so any arithmetic on them needs parsing first. Unknown keys
 * are skipped.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"acquirer_code","deferred_payment","change","payment_description","payment_method","payment_Value"})
public class JsonSovosPagamentoDTO {

    @JsonProperty(value = "acquirer_code")
    private String processadoraCartao;

    // Null when the payment has no card key, which callers must allow for.
    @JsonProperty(value = "card")
    private JsonSovosPagamentoCartaoDTO cartao;

    // Primitive flag; an absent key leaves it false.
    @JsonProperty(value = "deferred_payment")
    private boolean indPagDeferido;

    @JsonProperty(value = "payment_change")
    private String valorTroco;

    @JsonProperty(value = "payment_description")
    private String descPag;

    @JsonProperty(value = "payment_method")
    private String tPag;

    // A JSON number such as 25.9 binds as the string 25.9, so callers parse it before using it as
    // an amount.
    @JsonProperty(value = "payment_value")
    private String vPag;

    public String getProcessadoraCartao() {
        return this.processadoraCartao;
    }

    public void setProcessadoraCartao(String processadoraCartao) {
        this.processadoraCartao = processadoraCartao;
    }

    public JsonSovosPagamentoCartaoDTO getCartao() {
        return this.cartao;
    }

    public void setCartao(JsonSovosPagamentoCartaoDTO cartao) {
        this.cartao = cartao;
    }

    public boolean getIndPagDeferido() {
        return this.indPagDeferido;
    }

    public void setIndPagDeferido(boolean indPagDeferido) {
        this.indPagDeferido = indPagDeferido;
    }

    public String getValorTroco() {
        return this.valorTroco;
    }

    public void setValorTroco(String valorTroco) {
        this.valorTroco = valorTroco;
    }

    public String getDescPag() {
        return this.descPag;
    }

    public void setDescPag(String descPag) {
        this.descPag = descPag;
    }
    
    @JsonIgnore
    public String getTPag() {
        return this.tPag;
    }

    public void setTPag(String tPag) {
        this.tPag = tPag;
    }

    public String getvPag() {
        return this.vPag;
    }

    public void setvPag(String vPag) {
        this.vPag = vPag;
    }



}
