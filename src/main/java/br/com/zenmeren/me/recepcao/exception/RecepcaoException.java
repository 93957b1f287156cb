/*
 * Subclass of MeException adding no state; each of its four constructors forwards message and
 * cause unchanged to the matching parent constructor.
 */
package br.com.zenmeren.me.recepcao.exception;

import br.com.zenmeren.me.exception.MeException;

public class RecepcaoException extends MeException {

	private static final long serialVersionUID = 7815269227461953770L;

	public RecepcaoException() {
		super();
	}

	public RecepcaoException(String message, Throwable cause) {
		super(message, cause);
	}

	public RecepcaoException(String message) {
		super(message);
	}

	public RecepcaoException(Throwable cause) {
		super(cause);
	}

}
