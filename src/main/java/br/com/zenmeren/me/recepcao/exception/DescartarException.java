/*
 * Checked exception with no fields of its own; each of its four constructors passes message and
 * cause straight to Exception.
 */
package br.com.zenmeren.me.recepcao.exception;

public class DescartarException extends Exception {

	private static final long serialVersionUID = 4901630997515451230L;

	public DescartarException() {
		super();
	}

	public DescartarException(String message, Throwable cause) {
		super(message, cause);
	}

	public DescartarException(String message) {
		super(message);
	}

	public DescartarException(Throwable cause) {
		super(cause);
	}

}
