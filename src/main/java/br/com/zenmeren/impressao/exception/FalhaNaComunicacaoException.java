/*
 * Checked exception that ImpressoraEpson raises for an unconfigured or unknown printer, or that
 * wraps an I/O, print or port-number error.
 */
package br.com.zenmeren.impressao.exception;

/**
 * Falha na comunicacao com a impressora.
 */
public class FalhaNaComunicacaoException extends Exception {

	private static final long serialVersionUID = 1578243309128453121L;

	public FalhaNaComunicacaoException(String message, Throwable cause) {
		super(message, cause);
	}

	public FalhaNaComunicacaoException(String message) {
		super(message);
	}

	public FalhaNaComunicacaoException(Throwable cause) {
		super(cause);
	}

}
