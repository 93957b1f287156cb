package br.com.zenmeren.me.negocio;

/**
 * Tipo de um periodo do relatorio de buracos de numeracao (NBuracosNumeracao): numeros sem
 * documento, numeros com documento registrado mas nao autorizado, faixas inutilizadas e
 * documentos autorizados temporariamente (contingencia).
 */
public enum TipoPeriodoBuracoNumeracao {

	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering the constants changes any
	 * sort by tipo.
	 */
	BURACO,
	BURACO_REGISTRADO,
	INUTILIZACAO,
	AUTORIZADO_TEMPORARIAMENTE;

}
