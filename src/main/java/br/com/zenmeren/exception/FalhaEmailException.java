/*
 * A checked exception for e-mail sending failures. The three constructors take a message, a cause,
 * or both, and pass them unchanged to Exception.
 */
package br.com.zenmeren.exception;

/**
 * Falha ao enviar um e-mail.
 */
public class FalhaEmailException extends Exception {

	private static final long serialVersionUID = -837102558361027643L;

	public FalhaEmailException(String message, Throwable cause) {
		super(message, cause);
	}

	public FalhaEmailException(String message) {
		super(message);
	}

	public FalhaEmailException(Throwable cause) {
		super(cause);
	}

}
