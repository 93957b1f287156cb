/*
 * Checked exception that carries only a message and no cause.
 */
package br.com.zenmeren.me.motorcalculo.exceptions;

public class PayloadInvalidoException extends Exception {

	public PayloadInvalidoException(String message) {
		super(message);
	}

}
