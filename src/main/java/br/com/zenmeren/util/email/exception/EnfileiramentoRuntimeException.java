package br.com.zenmeren.util.email.exception;

/**
 * Falha ao montar ou usar uma fila, sem excecao verificada.
 */
public class EnfileiramentoRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -4418706233850410917L;

	/**
	 * Unchecked, so it can pass through methods that declare no checked exception. The cause is
	 * kept.
	 */
	public EnfileiramentoRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
