/*
 * Binds a product line with every value held as a String, covering the same product keys as
 * JsonSovosItensDTO plus tax_rtd_code, without its cfop, taxes or taxed_product_ean. Unlike the
 * other classes here it carries no @JsonIgnoreProperties, so with Jackson's default settings an
 * unknown key makes deserialization fail instead of being skipped. No property order is declared,
 * so output follows Jackson's default ordering.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Because there is no ignoreUnknown flag, a new key in the incoming payload needs a matching field
 * here unless the mapper itself is set to ignore unknown properties.
 */
public class JsonSovosProdutoDTO {

    /**
     * item_no is kept as text here, while JsonSovosItensDTO binds the same key as an Integer.
     */
    @JsonProperty(value = "item_no")
    private String nroItem;

    @JsonProperty(value = "product_barcode")
    private String codBarras;

    @JsonProperty(value = "product_cest")
    private String codCest;

    @JsonProperty(value = "product_code")
    private String codProduto;

    @JsonProperty(value = "product_desc")
    private String descricaoProduto;

    @JsonProperty(value = "product_ean")
    private String codEan;

    @JsonProperty(value = "product_ncm")
    private String codNcm;

    @JsonProperty(value = "product_source")
    private String origemProduto;

    @JsonProperty(value = "product_unit")
    private String unidadeProduto;

    /**
     * A JSON number such as 2.5 binds as the string 2.5, and a missing key leaves null.
     */
    @JsonProperty(value = "quantity")
    private String quantidadeProduto;

    @JsonProperty(value = "tax_rtd_code")
    private String codRtd;

    /**
     * total_item is a String here, so a JSON true arrives as the text true and callers compare
     * text rather than a boolean.
     */
    @JsonProperty(value = "total_item")
    private String indTotal;

    /**
     * Total, discount and unit price are held as text; converting them to numbers is left to
     * callers.
     */
    @JsonProperty(value = "total_value")
    private String vTotal;

    @JsonProperty(value = "unitary_discount")
    private String vDesconto;

    @JsonProperty(value = "unitary_value")
    private String vUnitario;

    public String getNroItem() {
        return this.nroItem;
    }

    public void setNroItem(String nroItem) {
        this.nroItem = nroItem;
    }

    public String getCodBarras() {
        return this.codBarras;
    }

    public void setCodBarras(String codBarras) {
        this.codBarras = codBarras;
    }

    public String getCodCest() {
        return this.codCest;
    }

    public void setCodCest(String codCest) {
        this.codCest = codCest;
    }

    public String getCodProduto() {
        return this.codProduto;
    }

    public void setCodProduto(String codProduto) {
        this.codProduto = codProduto;
    }

    public String getDescricaoProduto() {
        return this.descricaoProduto;
    }

    public void setDescricaoProduto(String descricaoProduto) {
        this.descricaoProduto = descricaoProduto;
    }

    public String getCodEan() {
        return this.codEan;
    }

    public void setCodEan(String codEan) {
        this.codEan = codEan;
    }

    public String getCodNcm() {
        return this.codNcm;
    }

    public void setCodNcm(String codNcm) {
        this.codNcm = codNcm;
    }

    public String getOrigemProduto() {
        return this.origemProduto;
    }

    public void setOrigemProduto(String origemProduto) {
        this.origemProduto = origemProduto;
    }

    public String getUnidadeProduto() {
        return this.unidadeProduto;
    }

    public void setUnidadeProduto(String unidadeProduto) {
        this.unidadeProduto = unidadeProduto;
    }

    public String getQuantidadeProduto() {
        return this.quantidadeProduto;
    }

    public void setQuantidadeProduto(String quantidadeProduto) {
        this.quantidadeProduto = quantidadeProduto;
    }

    public String getCodRtd() {
        return this.codRtd;
    }

    public void setCodRtd(String codRtd) {
        this.codRtd = codRtd;
    }

    public String getIndTotal() {
        return this.indTotal;
    }

    public void setIndTotal(String indTotal) {
        this.indTotal = indTotal;
    }

    /**
     * The lower-case v after get keeps the implicit name vTotal, matching the field, and the same
     * holds for getvDesconto and getvUnitario.
     */
    public String getvTotal() {
        return this.vTotal;
    }

    public void setvTotal(String vTotal) {
        this.vTotal = vTotal;
    }

    public String getvDesconto() {
        return this.vDesconto;
    }

    public void setvDesconto(String vDesconto) {
        this.vDesconto = vDesconto;
    }

    public String getvUnitario() {
        return this.vUnitario;
    }

    public void setvUnitario(String vUnitario) {
        this.vUnitario = vUnitario;
    }


    
}
