/*
 * Checked exception for a lookup that finds no record, built with no message, a message, or a
 * message and cause.
 */
package br.com.zenmeren.util.exception;

/**
 * O registro procurado nao existe.
 */
public class NaoEncontradoException extends Exception {

	private static final long serialVersionUID = 1L;

	public NaoEncontradoException() {
		super();
	}

	public NaoEncontradoException(String mensagem) {
		super(mensagem);
	}

	public NaoEncontradoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
