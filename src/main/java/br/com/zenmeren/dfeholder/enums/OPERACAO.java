package br.com.zenmeren.dfeholder.enums;

/**
 * Operacoes de um documento fiscal eletronico junto ao fisco.
 */
public enum OPERACAO {
	ENVIO,
	CANCELAMENTO,
	EVENTO,
	INUTILIZACAO;

	/**
	 * Returns the constant name, so renaming a constant changes this value.
	 */
	public String getValue() {
		return name();
	}
}
