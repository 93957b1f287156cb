/*
 * Maps the icms block of an item in the Sovos JSON into ten text fields, bound by Jackson through
 * their @JsonProperty keys, with unknown keys ignored. Amounts, rates and percentages stay as
 * strings, so no rounding or parsing happens while reading.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto.impostos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosIcmsDTO {

	@JsonProperty("cst")
	private String cst;

	@JsonProperty("base_modality")
	private String modalidadeBase;

	/**
	 * base_reduction_percentage is stored next to base_value but never applied, so base_value
	 * holds whatever the JSON sends.
	 */
	@JsonProperty("base_reduction_percentage")
	private String percentualReducaoBase;

	@JsonProperty("base_value")
	private String vBase;

	@JsonProperty("rate")
	private String taxa;

	/**
	 * The JSON "value" lands in valorIcms, while the fcp_base, fcp_percentage and fcp_value keys
	 * fill baseFcp, percentualFcp and valorFcp of their own.
	 */
	@JsonProperty("value")
	private String valorIcms;

	@JsonProperty("fcp_base")
	private String baseFcp;

	@JsonProperty("fcp_percentage")
	private String percentualFcp;

	@JsonProperty("fcp_value")
	private String valorFcp;

	/**
	 * exemption_value is filled only when the key is present; when absent it stays null, like
	 * every other field here.
	 */
	@JsonProperty("exemption_value")
	private String valorIsencao;

	public String getCst() {
		return cst;
	}

	public void setCst(String cst) {
		this.cst = cst;
	}

	public String getModalidadeBase() {
		return modalidadeBase;
	}

	public void setModalidadeBase(String modalidadeBase) {
		this.modalidadeBase = modalidadeBase;
	}

	public String getPercentualReducaoBase() {
		return percentualReducaoBase;
	}

	public void setPercentualReducaoBase(String percentualReducaoBase) {
		this.percentualReducaoBase = percentualReducaoBase;
	}

	public String getvBase() {
		return vBase;
	}

	public void setvBase(String vBase) {
		this.vBase = vBase;
	}

	public String getTaxa() {
		return taxa;
	}

	public void setTaxa(String taxa) {
		this.taxa = taxa;
	}

	public String getValorIcms() {
		return valorIcms;
	}

	public void setValorIcms(String valorIcms) {
		this.valorIcms = valorIcms;
	}

	public String getBaseFcp() {
		return baseFcp;
	}

	public void setBaseFcp(String baseFcp) {
		this.baseFcp = baseFcp;
	}

	public String getPercentualFcp() {
		return percentualFcp;
	}

	public void setPercentualFcp(String percentualFcp) {
		this.percentualFcp = percentualFcp;
	}

	public String getValorFcp() {
		return valorFcp;
	}

	public void setValorFcp(String valorFcp) {
		this.valorFcp = valorFcp;
	}

	public String getValorIsencao() {
		return valorIsencao;
	}

	public void setValorIsencao(String valorIsencao) {
		this.valorIsencao = valorIsencao;
	}
}
