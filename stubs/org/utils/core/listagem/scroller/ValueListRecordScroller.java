/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): percorre registro a
 * registro as paginas de um ValueListScroller, lendo a pagina seguinte so quando a atual acaba.
 */
package org.utils.core.listagem.scroller;

import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

public class ValueListRecordScroller<T> implements Enumeration<T> {

	private final ValueListScroller scroller;

	private List<?> pagina;

	private int posicao;

	public ValueListRecordScroller(ValueListScroller scroller) {
		this.scroller = scroller;
	}

	@Override
	public boolean hasMoreElements() {
		if (this.pagina == null || (this.posicao >= this.pagina.size() && !this.pagina.isEmpty())) {
			this.pagina = this.scroller.proximaPagina();
			this.posicao = 0;
		}
		return this.posicao < this.pagina.size();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T nextElement() {
		if (!hasMoreElements()) {
			throw new NoSuchElementException();
		}
		return (T) this.pagina.get(this.posicao++);
	}
}
