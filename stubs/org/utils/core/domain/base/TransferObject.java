/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): base das entidades
 * persistidas, com o identificador e a igualdade por ele.
 */
package org.utils.core.domain.base;

import java.io.Serializable;

/**
 * Base das entidades. As subclasses mapeiam o identificador sobrescrevendo getId().
 */
public abstract class TransferObject<ID extends Serializable> implements Serializable {

	private static final long serialVersionUID = 1L;

	protected ID id;

	public ID getId() {
		return this.id;
	}

	public void setId(ID id) {
		this.id = id;
	}

	/**
	 * Dois objetos da mesma classe sao iguais quando tem o mesmo id; sem id, so o proprio objeto.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		Object outroId = ((TransferObject<?>) o).getId();
		return getId() != null && getId().equals(outroId);
	}

	@Override
	public int hashCode() {
		return getId() != null ? getId().hashCode() : System.identityHashCode(this);
	}
}
