/*
 * Holds the recipient data of the Sovos JSON as plain text fields, which Jackson fills and reads
 * through the getters and setters. Each field takes its JSON key from its @JsonProperty, so a Java
 * name such as cMun or xPais never appears in the JSON. Keys the class does not declare are
 * skipped on reading because of ignoreUnknown.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Destinatario do JSON Sovos: no envio (document/recipient) e no retorno do lote (recipient_person).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosDestinatarioDTO {

	/**
	 * doc_no is kept as received; no characters are stripped or checked here.
	 */
	@JsonProperty("doc_no")
	private String documento;

	@JsonProperty("name")
	private String nome;

	@JsonProperty("email")
	private String email;

	@JsonProperty("street")
	private String logradouro;

	@JsonProperty("street_number")
	private String endNumero;

	@JsonProperty("complement")
	private String endComplemento;

	@JsonProperty("district")
	private String endBairro;

	/**
	 * city_code and country_code are held as strings, so a code sent as quoted text keeps its
	 * leading zeros.
	 */
	@JsonProperty("city_code")
	private String cMun;

	@JsonProperty("city_name")
	private String xMun;

	@JsonProperty("state")
	private String uf;

	@JsonProperty("zip_code")
	private String cep;

	@JsonProperty("country_code")
	private String cPais;

	@JsonProperty("country_name")
	private String xPais;

	public String getDocumento() {
		return documento;
	}

	public void setDocumento(String documento) {
		this.documento = documento;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLogradouro() {
		return logradouro;
	}

	public void setLogradouro(String logradouro) {
		this.logradouro = logradouro;
	}

	public String getEndNumero() {
		return endNumero;
	}

	public void setEndNumero(String endNumero) {
		this.endNumero = endNumero;
	}

	public String getEndComplemento() {
		return endComplemento;
	}

	public void setEndComplemento(String endComplemento) {
		this.endComplemento = endComplemento;
	}

	public String getEndBairro() {
		return endBairro;
	}

	public void setEndBairro(String endBairro) {
		this.endBairro = endBairro;
	}

	/**
	 * The accessors for cMun, xMun, cPais and xPais keep a lowercase letter after get and set, as
	 * in getcMun. Renaming them can change how Jackson pairs them with their annotated fields.
	 */
	public String getcMun() {
		return cMun;
	}

	public void setcMun(String cMun) {
		this.cMun = cMun;
	}

	public String getxMun() {
		return xMun;
	}

	public void setxMun(String xMun) {
		this.xMun = xMun;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getcPais() {
		return cPais;
	}

	public void setcPais(String cPais) {
		this.cPais = cPais;
	}

	public String getxPais() {
		return xPais;
	}

	public void setxPais(String xPais) {
		this.xPais = xPais;
	}
}
