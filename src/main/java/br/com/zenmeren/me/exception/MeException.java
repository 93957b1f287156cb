package br.com.zenmeren.me.exception;

/**
 * Base das excecoes verificadas do motor (recepcao, processamento, retorno, separacao).
 */
public class MeException extends Exception {

	/**
	 * Fixed, so serialized instances stay readable across builds of this class.
	 */
	private static final long serialVersionUID = -2417354627713012542L;

	public MeException() {
		super();
	}

	public MeException(String message, Throwable cause) {
		super(message, cause);
	}

	public MeException(String message) {
		super(message);
	}

	public MeException(Throwable cause) {
		super(cause);
	}

}
