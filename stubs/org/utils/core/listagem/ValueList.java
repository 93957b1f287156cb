/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): resultado de uma
 * listagem, lido como lista ou percorrido um a um.
 */
package org.utils.core.listagem;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ValueList<T> implements Iterator<T>, Serializable {

	private static final long serialVersionUID = 1L;

	private final List<T> list;

	private int posicao;

	public ValueList(List<T> list) {
		this.list = list;
	}

	public List<T> getList() {
		return this.list;
	}

	@Override
	public boolean hasNext() {
		return this.posicao < this.list.size();
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return this.list.get(this.posicao++);
	}

	public boolean hasMoreElements() {
		return hasNext();
	}
}
