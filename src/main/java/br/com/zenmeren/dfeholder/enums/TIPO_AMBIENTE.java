/*
 * Maps tpAmb values to constants and back, exposing the code as an int, as text, or as a label;
 * three fromValue overloads accept an int, an Integer or a String.
 */
package br.com.zenmeren.dfeholder.enums;

/**
 * Tipo de ambiente (tpAmb) dos layouts: 1 - Producao, 2 - Homologacao.
 */
public enum TIPO_AMBIENTE {

	PRODUCAO(1, "Produção"),
	HOMOLOGACAO(2, "Homologação");

	private final int value;
	private final String texto;

	private TIPO_AMBIENTE(int value, String texto) {
		this.value = value;
		this.texto = texto;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns the same value as getValue.
	 */
	public int intValue() {
		return value;
	}

	public String getValueString() {
		return String.valueOf(value);
	}

	public String getTexto() {
		return texto;
	}

	public boolean isProducao() {
		return this == PRODUCAO;
	}

	public boolean isHomologacao() {
		return this == HOMOLOGACAO;
	}

	/**
	 * Any value other than 1 or 2, e.g. 0, throws IllegalArgumentException.
	 */
	public static TIPO_AMBIENTE fromValue(int value) {
		for (TIPO_AMBIENTE t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		throw new IllegalArgumentException("Tipo de ambiente invalido: " + value);
	}

	public static TIPO_AMBIENTE fromValue(Integer value) {
		return value == null ? null : fromValue(value.intValue());
	}

	/**
	 * Trims before parsing, so " 2 " gives HOMOLOGACAO; non-numeric text throws
	 * NumberFormatException from parseInt.
	 */
	public static TIPO_AMBIENTE fromValue(String value) {
		return value == null ? null : fromValue(Integer.parseInt(value.trim()));
	}
}
