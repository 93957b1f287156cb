package br.com.zenmeren.me.compartilhamento.exception;

/**
 * Falha ao entregar (compartilhar) um documento a um destino externo.
 */
public class FalhaEntregaException extends Exception {

	private static final long serialVersionUID = 4203875162273829105L;

	/**
	 * This exception is checked, so entregar and every hook must declare or handle it. The
	 * constructors mirror those of Exception.
	 */
	public FalhaEntregaException() {
		super();
	}

	public FalhaEntregaException(String message, Throwable cause) {
		super(message, cause);
	}

	public FalhaEntregaException(String message) {
		super(message);
	}

	public FalhaEntregaException(Throwable cause) {
		super(cause);
	}

}
