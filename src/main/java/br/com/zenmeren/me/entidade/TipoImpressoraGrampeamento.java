/*
 * Enum of stapling printer kinds, each holding a text key equal to its constant name.
 */
package br.com.zenmeren.me.entidade;

public enum TipoImpressoraGrampeamento {
	HP_GRAMPO("HP_GRAMPO"),
	XEROX("XEROX"),
	KYOCERA("KYOCERA"),
	RICOH("RICOH");

	private final String value;

	private TipoImpressoraGrampeamento(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Scans every constant and compares keys ignoring case, so "xerox" yields XEROX; unknown or
	 * null text returns null.
	 */
	public static TipoImpressoraGrampeamento fromString(String text) {
		for (TipoImpressoraGrampeamento tipo : values()) {
			if (tipo.value.equalsIgnoreCase(text)) {
				return tipo;
			}
		}
		return null;
	}
}
