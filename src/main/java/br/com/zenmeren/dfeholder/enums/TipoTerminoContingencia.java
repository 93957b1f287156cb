package br.com.zenmeren.dfeholder.enums;

/**
 * Como terminou um periodo de contingencia: pelo usuario ou automaticamente.
 */
public enum TipoTerminoContingencia {

	MANUAL(1),
	AUTOMATICO(2),
	SEM_DATA_TERMINO(3);

	private final Integer value;

	private TipoTerminoContingencia(int value) {
		this.value = Integer.valueOf(value);
	}

	public Integer getValue() {
		return value;
	}

	/** Contingencia ainda sem termino registrado. */
	public boolean isSemDataTermino() {
		return this == SEM_DATA_TERMINO;
	}

	/**
	 * A null value gives null. Codes other than 1 to 3 throw IllegalArgumentException.
	 * SEM_DATA_TERMINO (3) marks a contingency not yet ended.
	 */
	public static TipoTerminoContingencia fromValue(Integer value) {
		if (value == null) {
			return null;
		}
		for (TipoTerminoContingencia t : values()) {
			if (t.value.equals(value)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Tipo de termino de contingencia invalido: " + value);
	}
}
