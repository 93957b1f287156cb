/*
 * Checked exception with no state of its own; unlike ValidacaoException it keeps no Mensagem, and
 * constructors pass message and cause to Exception.
 */
package br.com.zenmeren.me.recepcao.exception;

public class ValidacaoHandlingException extends Exception {

	private static final long serialVersionUID = 8520781415212928753L;
	public ValidacaoHandlingException() {
		super();
	}

	public ValidacaoHandlingException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValidacaoHandlingException(String message) {
		super(message);
	}

	public ValidacaoHandlingException(Throwable cause) {
		super(cause);
	}

}
