/*
 * Checked exception offering the four standard Exception constructors for message and cause.
 */
package br.com.zenmeren.me.negocio;

public class XbeanParseException extends Exception {

	private static final long serialVersionUID = -3211226396427857966L;

	public XbeanParseException() {
	}

	public XbeanParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public XbeanParseException(String message) {
		super(message);
	}

	public XbeanParseException(Throwable cause) {
		super(cause);
	}

}
