package br.com.zenmeren.dfeholder.enums;

/**
 * Motivo da interrupcao do processamento de um documento.
 */
public enum TIPO_INTERRUPCAO_PROCESSAMENTO {
	/**
	 * There is no explicit code, so anything relying on ordinal() changes if constants are
	 * reordered.
	 */
	MANUAL,
	AUTOMATICA;
}
