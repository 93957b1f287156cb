/*
 * Reads only city_code and state from the issuer node of the Sovos JSON, as text; every other key
 * of that node is skipped through ignoreUnknown.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Endereco do emitente (issuer) do JSON Sovos.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosEnderecoEmitenteDTO {

	@JsonProperty("city_code")
	private String cMun;

	@JsonProperty("state")
	private String uf;

	public String getcMun() {
		return cMun;
	}

	public void setcMun(String cMun) {
		this.cMun = cMun;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}
}
