package br.com.zenmeren.me.recepcao.uol;

/**
 * Excecao ocorrida apos falha em processamento de captura de XML
 * 
 */
public class GeracaoBoletoRuntimeException extends RuntimeException {

	/** SerialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Construtor Padrao
	 */
	public GeracaoBoletoRuntimeException() {
		// Unchecked, so callers are not forced to declare or catch it.
		super();
	}

	/**
	 * Construtor Padrao.
	 *
	 * @param message
	 * @param cause
	 * @param enableSuppression
	 * @param writableStackTrace
	 */
	public GeracaoBoletoRuntimeException(
		String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * Construtor Padrao.
	 *
	 * @param message
	 * @param cause
	 */
	public GeracaoBoletoRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Construtor Padrao.
	 *
	 * @param message
	 */
	public GeracaoBoletoRuntimeException(String message) {
		super(message);
	}

	/**
	 * Construtor Padrao.
	 *
	 * @param cause
	 */
	public GeracaoBoletoRuntimeException(Throwable cause) {
		super(cause);
	}

}
