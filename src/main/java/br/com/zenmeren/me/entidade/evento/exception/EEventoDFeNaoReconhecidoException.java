/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package br.com.zenmeren.me.entidade.evento.exception;

public class EEventoDFeNaoReconhecidoException extends Exception {
	private static final long serialVersionUID = 6610025639280183938L;

	public EEventoDFeNaoReconhecidoException(String string) {
		super(string);
	}
}
