package br.com.zenmeren.util.exception;

/**
 * Um valor nao atende as regras de validacao.
 */
public class ValidacaoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message-only form carries no cause.
	 */
	public ValidacaoException(String mensagem) {
		super(mensagem);
	}

	public ValidacaoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
