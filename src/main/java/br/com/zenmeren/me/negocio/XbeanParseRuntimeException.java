/*
 * Unchecked exception that can only be created with both a message and a cause.
 */
package br.com.zenmeren.me.negocio;

public class XbeanParseRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 4731569650778942392L;

	public XbeanParseRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
