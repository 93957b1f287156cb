/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): raiz das excecoes do
 * framework (nao verificada: os chamadores a lancam sem declara-la).
 */
package org.utils.core.exceptions;

import org.utils.core.mensagem.Mensagem;

public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final Mensagem mensagem;

	public BaseException(String mensagem) {
		this(mensagem, (Throwable) null);
	}

	public BaseException(Throwable causa) {
		super(causa);
		this.mensagem = null;
	}

	public BaseException(String mensagem, Throwable causa) {
		super(mensagem, causa);
		this.mensagem = null;
	}

	public BaseException(Mensagem mensagem, Throwable causa) {
		super(mensagem != null ? mensagem.getTexto() : null, causa);
		this.mensagem = mensagem;
	}

	public Mensagem getMensagem() {
		return this.mensagem;
	}
}
