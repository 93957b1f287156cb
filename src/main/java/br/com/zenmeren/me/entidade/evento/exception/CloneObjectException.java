/*
 * Unchecked exception that keeps both a message and the underlying cause.
 */
package br.com.zenmeren.me.entidade.evento.exception;

public class CloneObjectException extends RuntimeException {

	public CloneObjectException(String message, Throwable cause) {
		super(message,cause);
	}

}
