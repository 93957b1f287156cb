/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): sentido de ordenacao
 * de uma listagem.
 */
package org.utils.core.listagem;

public enum SortDirection {

	ASCENDING("asc"),
	DESCENDING("desc");

	private final String direction;

	private SortDirection(String direction) {
		this.direction = direction;
	}

	/** @return "asc" ou "desc", como no JPQL */
	public String getDirection() {
		return this.direction;
	}

	/** Pelo nome ("asc"/"desc", sem caixa) ou null. */
	public static SortDirection fromDirection(String direction) {
		for (SortDirection s : values()) {
			if (s.direction.equalsIgnoreCase(direction)) {
				return s;
			}
		}
		return null;
	}

	/** Pelo sinal do valor (negativo: decrescente) ou null. */
	public static SortDirection fromValor(Integer valor) {
		if (valor == null) {
			return null;
		}
		return valor.intValue() < 0 ? DESCENDING : ASCENDING;
	}
}
