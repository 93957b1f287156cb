/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): um criterio de
 * ordenacao (propriedade da entidade e sentido).
 */
package org.utils.core.listagem;

import java.io.Serializable;

public class Sort implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String field;

	private final SortDirection direction;

	public Sort(String field, SortDirection direction) {
		this.field = field;
		this.direction = direction;
	}

	public String getField() {
		return this.field;
	}

	public SortDirection getDirection() {
		return this.direction;
	}
}
