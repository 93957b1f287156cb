/*
 * Carries a Sovos cancellation request as five text fields that Jackson binds from id, model,
 * invoice_access_key, substitute_invoice_access_key and justification. Unknown keys are ignored.
 */
package br.com.zenmeren.me.recepcao.sovos.json.dto.cancelamento;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cancelamento do JSON Sovos: a chave da nota (ou a da nota substituta, no cancelamento por
 * substituicao) e a justificativa.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonSovosCancelamentoDTO {

	/**
	 * id is held as text even when the JSON sends a number, because Jackson turns a numeric scalar
	 * into its string form for a String field.
	 */
	@JsonProperty("id")
	private String idDocumento;

	@JsonProperty("model")
	private String modelo;

	@JsonProperty("invoice_access_key")
	private String chaveAcesso;

	/**
	 * This field stays null when the JSON omits the key, and nothing in this class checks it
	 * against invoice_access_key.
	 */
	@JsonProperty("substitute_invoice_access_key")
	private String chaveAcessoSubst;

	@JsonProperty("justification")
	private String justificativa;

	public String getIdDocumento() {
		return idDocumento;
	}

	public void setIdDocumento(String idDocumento) {
		this.idDocumento = idDocumento;
	}

	public String getModelo() {
		return modelo;
	}

	public void setModelo(String modelo) {
		this.modelo = modelo;
	}

	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	public String getChaveAcessoSubst() {
		return chaveAcessoSubst;
	}

	public void setChaveAcessoSubst(String chaveAcessoSubst) {
		this.chaveAcessoSubst = chaveAcessoSubst;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}
}
