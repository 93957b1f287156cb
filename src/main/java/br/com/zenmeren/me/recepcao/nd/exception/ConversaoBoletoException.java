/*
 * Checked exception, so callers must catch or declare it; its four constructors pass the message
 * and cause straight to Exception, letting a lower-level failure be wrapped.
 */
package br.com.zenmeren.me.recepcao.nd.exception;

public class ConversaoBoletoException extends Exception {
	
	private static final long serialVersionUID = -9131809036378850029L;

	public ConversaoBoletoException() {
		super();
	}

	public ConversaoBoletoException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConversaoBoletoException(String message) {
		super(message);
	}

	public ConversaoBoletoException(Throwable cause) {
		super(cause);
	}

}
