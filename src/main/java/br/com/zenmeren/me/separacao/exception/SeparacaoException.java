package br.com.zenmeren.me.separacao.exception;

import br.com.zenmeren.me.exception.MeException;

/**
 * <p>Esta excecao indica que ocorreu algum erro interno durante o processo de separacao.</p>
 */
public class SeparacaoException extends MeException {
	/**
	 * Carries no message of its own beyond what the caller passes; every constructor only forwards
	 * to MeException.
	 */
	private static final long serialVersionUID = 2870516100749763281L;

	public SeparacaoException() {
		super();
	}
	
	public SeparacaoException(String message, Throwable cause) {
		super(message, cause);
	}

	public SeparacaoException(String message) {
		super(message);
	}

	public SeparacaoException(Throwable cause) {
		super(cause);
	}

}
