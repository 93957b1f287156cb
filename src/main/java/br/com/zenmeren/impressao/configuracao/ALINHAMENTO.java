package br.com.zenmeren.impressao.configuracao;

/**
 * Alinhamento do texto dentro de uma coluna da impressao em texto.
 */
public enum ALINHAMENTO {
	/**
	 * Each column takes exactly one of these; there is no justified mode.
	 */
	ESQUERDA, CENTRO, DIREITA
}
