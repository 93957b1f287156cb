/*
 * Maps the pis block of an item in the Sovos JSON into six text fields: cst, base_value,
 * base_quantity, rate, rate_amount and value. Nothing is parsed or computed, so value is not
 * checked against base times rate.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto.impostos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosPisDTO {

	@JsonProperty("cst")
	private String cst;

	/**
	 * The value-based pair and the quantity-based pair are held side by side. The class does not
	 * demand either one or check that only one is filled.
	 */
	@JsonProperty("base_value")
	private String vBase;

	@JsonProperty("base_quantity")
	private String quantidadeBase;

	@JsonProperty("rate")
	private String taxa;

	@JsonProperty("rate_amount")
	private String taxaReais;

	@JsonProperty("value")
	private String valor;

	public String getCst() {
		return cst;
	}

	public void setCst(String cst) {
		this.cst = cst;
	}

	public String getvBase() {
		return vBase;
	}

	public void setvBase(String vBase) {
		this.vBase = vBase;
	}

	public String getQuantidadeBase() {
		return quantidadeBase;
	}

	public void setQuantidadeBase(String quantidadeBase) {
		this.quantidadeBase = quantidadeBase;
	}

	public String getTaxa() {
		return taxa;
	}

	public void setTaxa(String taxa) {
		this.taxa = taxa;
	}

	public String getTaxaReais() {
		return taxaReais;
	}

	public void setTaxaReais(String taxaReais) {
		this.taxaReais = taxaReais;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
