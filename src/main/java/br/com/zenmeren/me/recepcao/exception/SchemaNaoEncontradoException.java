/*
 * Unchecked exception holding only a message, with no cause attached.
 */
package br.com.zenmeren.me.recepcao.exception;

public class SchemaNaoEncontradoException extends RuntimeException {

	public SchemaNaoEncontradoException(String message) {
		super(message);
	}
}
