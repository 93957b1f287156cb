/*
 * Reads the issuer's doc_no and state from the Sovos inutilizacao return as text; other keys of
 * that node are ignored through ignoreUnknown.
 */
package br.com.zenmeren.me.retorno.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Emitente no retorno da inutilizacao do JSON Sovos.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosRetInutilizacaoEmitenteDTO {

	@JsonProperty("doc_no")
	private String documento;

	@JsonProperty("state")
	private String uf;

	public String getDocumento() {
		return documento;
	}

	public void setDocumento(String documento) {
		this.documento = documento;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}
}
