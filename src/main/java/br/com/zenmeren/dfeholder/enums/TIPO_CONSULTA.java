package br.com.zenmeren.dfeholder.enums;

/**
 * Tipo de consulta a distribuicao de DF-e: pelo ultimo NSU (distNSU), por um NSU (consNSU) ou pela chave de
 * acesso (consChNFe).
 */
public enum TIPO_CONSULTA {

	DIST_NSU(1),
	CONS_NSU(2),
	CONS_CHAVE_ACESSO(3);

	private final Integer codigo;

	private TIPO_CONSULTA(int value) {
		this.codigo = Integer.valueOf(value);
	}

	public Integer getCodigo() {
		return codigo;
	}

	public boolean isConsultaPorChaveAcesso() {
		return this == CONS_CHAVE_ACESSO;
	}

	public boolean isConsultaPorNsuInicial() {
		return this == DIST_NSU;
	}

	/**
	 * A null code gives null. A code other than 1, 2 or 3 throws IllegalArgumentException rather
	 * than returning null.
	 */
	public static TIPO_CONSULTA fromValue(Integer value) {
		if (value == null) {
			return null;
		}
		for (TIPO_CONSULTA t : values()) {
			if (t.codigo.equals(value)) {
				return t;
			}
		}
		throw new IllegalArgumentException("Tipo de consulta invalido: " + value);
	}
}
