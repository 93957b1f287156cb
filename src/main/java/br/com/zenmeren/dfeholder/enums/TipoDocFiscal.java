package br.com.zenmeren.dfeholder.enums;

/**
 * Tipo da operacao da NF-e (tpNF): 0 - entrada, 1 - saida.
 */
public enum TipoDocFiscal {

	/**
	 * The value is the tpNF text, "0" or "1", not a number.
	 */
	ENTRADA("0"),
	SAIDA("1");

	private final String value;

	private TipoDocFiscal(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
