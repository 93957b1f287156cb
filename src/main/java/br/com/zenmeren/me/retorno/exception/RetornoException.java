/*
 * Exception under MeException for the return package; each constructor forwards its message and
 * cause to MeException unchanged.
 */
package br.com.zenmeren.me.retorno.exception;

import br.com.zenmeren.me.exception.MeException;

public class RetornoException extends MeException {

	private static final long serialVersionUID = -8224006782504332312L;

	public RetornoException() {
	}

	public RetornoException(String message, Throwable cause) {
		super(message, cause);
	}

	public RetornoException(String message) {
		super(message);
	}

	public RetornoException(Throwable cause) {
		super(cause);
	}

}
