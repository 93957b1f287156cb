package br.com.zenmeren.exception;

/**
 * Falha inesperada no envio de e-mail, fora das verificadas.
 */
public class FalhaEmailRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 2958104773610582231L;

	public FalhaEmailRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Unchecked, so callers need not declare it. The cause-only form takes the cause's toString as
	 * its message.
	 */
	public FalhaEmailRuntimeException(Throwable cause) {
		super(cause);
	}

}
