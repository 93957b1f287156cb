/*
 * A MeException subtype for lote handling failures. It adds no state and forwards each of the four
 * standard constructor forms to MeException.
 */
package br.com.zenmeren.me.processamento.exception;

import br.com.zenmeren.me.exception.MeException;

public class LoteHandlingException extends MeException{

	private static final long serialVersionUID = -3479273179359613018L;

	public LoteHandlingException() {
		super();
	}

	public LoteHandlingException(String message, Throwable cause) {
		super(message, cause);
	}

	public LoteHandlingException(String message) {
		super(message);
	}

	public LoteHandlingException(Throwable cause) {
		super(cause);
	}

}
