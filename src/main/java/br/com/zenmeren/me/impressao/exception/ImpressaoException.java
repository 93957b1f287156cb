/*
 * Checked exception that can carry a message, a cause or both. ImpressoraNaoEncontradaException
 * extends it, so one catch of this type also covers that case.
 */
package br.com.zenmeren.me.impressao.exception;

/**
 * Falha ao gerar ou imprimir um documento.
 */
public class ImpressaoException extends Exception {

	private static final long serialVersionUID = -6352809745143210986L;

	public ImpressaoException() {
		super();
	}

	public ImpressaoException(String message, Throwable cause) {
		super(message, cause);
	}

	public ImpressaoException(String message) {
		super(message);
	}

	public ImpressaoException(Throwable cause) {
		super(cause);
	}

}
