/*
 * Checked exception that the pre-print delegator and generator throw for an unknown print type, a
 * missing config, unreadable JSON content or a failed report fill; its constructors pass message
 * and cause straight to Exception.
 */
package br.com.zenmeren.me.impressao.preimpressao;

/**
 * Exception do Gerador de Pré Impressão.
 */
public class GeradorPreImpressaoException extends Exception {
	
	private static final long serialVersionUID = 482539022824027445L;

	public GeradorPreImpressaoException() {
		super();
	}

	/**
	 * Used when the JSON content cannot be parsed, so the original IOException stays attached as
	 * the cause.
	 */
	public GeradorPreImpressaoException(String message, Throwable cause) {
		super(message, cause);
	}

	public GeradorPreImpressaoException(String message) {
		super(message);
	}

	public GeradorPreImpressaoException(Throwable cause) {
		super(cause);
	}

}
