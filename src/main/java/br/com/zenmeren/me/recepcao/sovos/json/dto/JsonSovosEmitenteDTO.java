package br.com.zenmeren.me.recepcao.sovos.json.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Emitente (issuer) do JSON Sovos: o documento. O endereco, no mesmo no, e lido por
 * {@link JsonSovosEnderecoEmitenteDTO}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosEmitenteDTO {

	/**
	 * Only doc_no is bound. The issuer's address keys are skipped because unknown keys are
	 * ignored.
	 */
	@JsonProperty("doc_no")
	private String documento;

	public String getDocumento() {
		return documento;
	}

	public void setDocumento(String documento) {
		this.documento = documento;
	}
}
