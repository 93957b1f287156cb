package br.com.zenmeren.exception;

/**
 * O pacote de liberacao (schema) da versao pedida nao foi encontrado.
 */
public class PLNaoEncontradoException extends Exception {

	/**
	 * Checked exception; the two constructors differ only in whether they carry a cause.
	 */
	private static final long serialVersionUID = 6622371094418765301L;

	public PLNaoEncontradoException(String message, Throwable cause) {
		super(message, cause);
	}

	public PLNaoEncontradoException(String message) {
		super(message);
	}

}
