/*
 * Checked exception raised when an order cannot be turned into an NFe document, with an optional
 * cause.
 */
package br.com.zenmeren.me.orderprocessor.nfeconvert;

public class NFeConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NFeConversionException(String message) {
		super(message);
	}

	public NFeConversionException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
