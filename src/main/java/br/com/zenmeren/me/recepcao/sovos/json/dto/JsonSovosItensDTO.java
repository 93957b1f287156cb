/*
 * Binds one order line item: product identity and codes, quantity and prices, plus a nested taxes
 * object that Jackson hands to JsonSovosProdImpostosDTO. Numeric fields use boxed Integer and
 * Double, so an absent key yields null, while total_item is a primitive boolean that defaults to
 * false. Unknown keys are skipped. The class holds no logic; values come in through setters during
 * deserialization and go out through getters.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto;

import br.com.zenmeren.me.recepcao.sovos.json.dto.impostos.JsonSovosProdImpostosDTO;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"item_no","product_barcode","product_cest","product_code","product_desc","product_ean","product_ncm","product_source","product_unit","quantity","document-Items -tax_rtd_code","total_item","total_value","unitary_discount","unitary_value"})
public class JsonSovosItensDTO {
    
    // Boxed, so a missing cfop stays null; unboxing it to int without a check throws
    // NullPointerException.
    @JsonProperty(value = "cfop")
    private Integer cfop;

    @JsonProperty(value = "item_no")
    private Integer numeroItem;
    
    @JsonProperty(value = "product_barcode")
    private String codBarras;
    
    @JsonProperty(value = "product_cest")
    private String codCest;

    @JsonProperty(value = "product_code")
    private String codigoProduto;
    
    @JsonProperty(value = "product_desc")
    private String descricaoProduto;
    
    @JsonProperty(value = "product_ean")
    private String ceanProduto;
    
    @JsonProperty(value = "product_ncm")
    private String codigoNcm;
    
    @JsonProperty(value = "product_source")
    private String origemProduto;
    
    @JsonProperty(value = "product_unit")
    private String unidadeProduto;
    
    // A JSON value of 3 binds as 3.0, and a missing key leaves null rather than zero.
    @JsonProperty(value = "quantity")
    private Double quantidade;
    
    // Null when the item has no taxes key.
    @JsonProperty(value = "taxes")
    private JsonSovosProdImpostosDTO impostos;
    
    // Primitive, so an absent key and a false value both read back as false.
    @JsonProperty(value = "total_item")
    private boolean totalItem;
    
    // Held apart from product_ean, so the two EAN values of one item can differ.
    @JsonProperty(value = "taxed_product_ean")
    private String taxedProductEan;
    
    // Total, discount and unit price are stored as sent; this class performs no calculation
    // between them and quantity.
    @JsonProperty(value = "total_value")
    private Double valorTotal;
    
    @JsonProperty(value = "unitary_discount")
    private Double valorDesconto;
    
    @JsonProperty(value = "unitary_value")
    private Double valorUnitario;

    public Integer getCfop() {
        return this.cfop;
    }

    public void setCfop(Integer cfop) {
        this.cfop = cfop;
    }

    public Integer getNumeroItem() {
        return this.numeroItem;
    }

    public void setNumeroItem(Integer numeroItem) {
        this.numeroItem = numeroItem;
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
    
    public String getCodigoProduto() {
        return this.codigoProduto;
    }

    public void setCodigoProduto(String codigoProduto) {
        this.codigoProduto = codigoProduto;
    }

    public String getDescricaoProduto() {
        return this.descricaoProduto;
    }

    public void setDescricaoProduto(String descricaoProduto) {
        this.descricaoProduto = descricaoProduto;
    }

    public String getCeanProduto() {
        return this.ceanProduto;
    }

    public void setCeanProduto(String ceanProduto) {
        this.ceanProduto = ceanProduto;
    }

    public String getCodigoNcm() {
        return this.codigoNcm;
    }

    public void setCodigoNcm(String codigoNcm) {
        this.codigoNcm = codigoNcm;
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

    // Returns the boxed value, which may be null, so arithmetic on it needs a null check first.
    public Double getQuantidade() {
        return this.quantidade;
    }

    public void setQuantidade(Double quantidade) {
        this.quantidade = quantidade;
    }

    public JsonSovosProdImpostosDTO getImpostos() {
        return this.impostos;
    }

    public void setImpostos(JsonSovosProdImpostosDTO impostos) {
        this.impostos = impostos;
    }

    public boolean getTotalItem() {
        return this.totalItem;
    }

    public void setTotalItem(boolean totalItem) {
        this.totalItem = totalItem;
    }

    public String getTaxedProductEan() {
        return this.taxedProductEan;
    }

    public void setTaxedProductEan(String taxedProductEan) {
        this.taxedProductEan = taxedProductEan;
    }

    public Double getValorTotal() {
        return this.valorTotal;
    }

    public void setValorTotal(Double valorTotal) {
        this.valorTotal = valorTotal;
    }

    public Double getValorDesconto() {
        return this.valorDesconto;
    }

    public void setValorDesconto(Double valorDesconto) {
        this.valorDesconto = valorDesconto;
    }

    public Double getValorUnitario() {
        return this.valorUnitario;
    }

    public void setValorUnitario(Double valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

}
