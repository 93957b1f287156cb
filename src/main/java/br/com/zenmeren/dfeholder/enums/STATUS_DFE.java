/*
 * Status of an issued document, each constant carrying a detailed display text; only AUTORIZADA
 * counts as authorized in isAutorizado.
 */
package br.com.zenmeren.dfeholder.enums;

/**
 * Situacao de um documento fiscal eletronico emitido.
 */
public enum STATUS_DFE {

	NAO_PROCESSADA("Não processada"),
	AUTORIZADA("Autorizada - Uso autorizado"),
	REJEITADA("Rejeitada"),
	DENEGADA("Denegada - Uso denegado"),
	CANCELADA("Cancelada"),
	INUTILIZADA("Inutilizada"),
	SUBSTITUIDA("Substituída"),
	ENCERRADA("Encerrada"),
	PROCESSAMENTO_INTERROMPIDO("Processamento interrompido");

	private final String descricaoDetalhada;

	/**
	 * There is no numeric code here: a constant is known only by its name and this text, e.g.
	 * DENEGADA gives "Denegada - Uso denegado".
	 */
	private STATUS_DFE(String descricaoDetalhada) {
		this.descricaoDetalhada = descricaoDetalhada;
	}

	public String getDescricaoDetalhada() {
		return descricaoDetalhada;
	}

	public boolean isAutorizado() {
		return this == AUTORIZADA;
	}
}
