/*
 * Parent of ProcessamentoInterrompidoException. It adds no state and forwards each of the four
 * standard constructor forms to MeException.
 */
package br.com.zenmeren.me.processamento.exception;

import br.com.zenmeren.me.exception.MeException;

public class ProcessamentoException extends MeException {
	private static final long serialVersionUID = 8331086164020198584L;

	public ProcessamentoException() {
		super();
	}

	public ProcessamentoException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProcessamentoException(String message) {
		super(message);
	}

	public ProcessamentoException(Throwable cause) {
		super(cause);
	}
}
