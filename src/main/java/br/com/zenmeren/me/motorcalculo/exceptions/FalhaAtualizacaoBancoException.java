/*
 * Checked exception that keeps a message and its underlying cause.
 */
package br.com.zenmeren.me.motorcalculo.exceptions;

public class FalhaAtualizacaoBancoException extends Exception {

	public FalhaAtualizacaoBancoException(String message, Throwable cause) {
		super(message, cause);
	}

}
