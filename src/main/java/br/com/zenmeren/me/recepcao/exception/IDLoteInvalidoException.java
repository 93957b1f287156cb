/*
 * Checked exception that keeps the rejected lot ID and puts it into a fixed message.
 */
package br.com.zenmeren.me.recepcao.exception;

public class IDLoteInvalidoException extends Exception {

	private static final String MESSAGE = "O ID do lote '%s' é inválido";

	private final String idLote;

	public IDLoteInvalidoException(String idLote) {
		// A null ID shows up as null in the text.
		super(String.format(MESSAGE, idLote));
		this.idLote = idLote;
	}

	public IDLoteInvalidoException(String idLote, Throwable cause) {
		super(String.format(MESSAGE, idLote), cause);
		this.idLote = idLote;
	}

	public String getIdLote() {
		return idLote;
	}
}
