package br.com.zenmeren.util.exception;

/**
 * Ja existe um registro igual ao que se quer incluir.
 */
public class ExisteException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause can be attached.
	 */
	public ExisteException(String mensagem) {
		super(mensagem);
	}
}
