/*
 * Carries a Sovos inutilizacao request as six text fields that Jackson binds from model, year,
 * document_series, initial_number, final_number and justification. Unknown keys are skipped.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto.inutilizacao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Inutilizacao de numeracao do JSON Sovos: faixa, serie, ano, modelo e justificativa.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosInutilizacaoDTO {

	@JsonProperty("model")
	private String modelo;

	/**
	 * year is kept as sent, with no length or format check.
	 */
	@JsonProperty("year")
	private String ano;

	@JsonProperty("document_series")
	private String serie;

	/**
	 * initial_number and final_number are kept as strings, so the range is neither parsed nor
	 * checked here. A final number below the initial one is read without error.
	 */
	@JsonProperty("initial_number")
	private String numeroInicial;

	@JsonProperty("final_number")
	private String numeroFinal;

	@JsonProperty("justification")
	private String justificativa;

	public String getModelo() {
		return modelo;
	}

	public void setModelo(String modelo) {
		this.modelo = modelo;
	}

	public String getAno() {
		return ano;
	}

	public void setAno(String ano) {
		this.ano = ano;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getNumeroInicial() {
		return numeroInicial;
	}

	public void setNumeroInicial(String numeroInicial) {
		this.numeroInicial = numeroInicial;
	}

	public String getNumeroFinal() {
		return numeroFinal;
	}

	public void setNumeroFinal(String numeroFinal) {
		this.numeroFinal = numeroFinal;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}
}
