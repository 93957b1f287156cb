package br.com.zenmeren.util.exception;

/**
 * Falha ao transformar um objeto em XML ou um XML em objeto.
 */
public class BindingException extends Exception {

	private static final long serialVersionUID = 1L;

	public BindingException(String mensagem) {
		super(mensagem);
	}

	/**
	 * Given only a cause, the message becomes the cause's toString().
	 */
	public BindingException(Throwable causa) {
		super(causa);
	}

	public BindingException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
