/*
 * Groups the tax data of one item: nested icms, pis and cofins objects, each built by Jackson from
 * its own DTO, plus total_taxes as text. A missing nested key leaves the matching field null, so
 * callers of getIcms, getPis or getCofins must expect null.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto.impostos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Impostos de um item no retorno do JSON Sovos.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosProdImpostosDTO {

	@JsonProperty("icms")
	private JsonSovosIcmsDTO icms;

	@JsonProperty("pis")
	private JsonSovosPisDTO pis;

	@JsonProperty("cofins")
	private JsonSovosCofinsDTO cofins;

	@JsonProperty("total_taxes")
	private String vTotTrib;

	public JsonSovosIcmsDTO getIcms() {
		return icms;
	}

	public void setIcms(JsonSovosIcmsDTO icms) {
		this.icms = icms;
	}

	public JsonSovosPisDTO getPis() {
		return pis;
	}

	public void setPis(JsonSovosPisDTO pis) {
		this.pis = pis;
	}

	public JsonSovosCofinsDTO getCofins() {
		return cofins;
	}

	public void setCofins(JsonSovosCofinsDTO cofins) {
		this.cofins = cofins;
	}

	public String getvTotTrib() {
		return vTotTrib;
	}

	public void setvTotTrib(String vTotTrib) {
		this.vTotTrib = vTotTrib;
	}
}
