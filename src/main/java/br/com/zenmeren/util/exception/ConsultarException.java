package br.com.zenmeren.util.exception;

/**
 * Falha ao consultar um registro ou servico.
 */
public class ConsultarException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message-only form carries no cause.
	 */
	public ConsultarException(String mensagem) {
		super(mensagem);
	}

	public ConsultarException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
