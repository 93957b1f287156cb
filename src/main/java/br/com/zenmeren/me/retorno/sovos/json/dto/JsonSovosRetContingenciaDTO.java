package br.com.zenmeren.me.retorno.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Contingencia no retorno do lote do JSON Sovos: data e hora de entrada e justificativa.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosRetContingenciaDTO {

	/**
	 * The JSON key "date" is kept as a raw string. No date format is checked or converted during
	 * deserialization.
	 */
	@JsonProperty("date")
	private String data;

	@JsonProperty("justification")
	private String justificativa;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}
}
