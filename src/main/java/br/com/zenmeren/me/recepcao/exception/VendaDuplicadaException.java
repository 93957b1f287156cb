/*
 * Unchecked exception whose only content is the message text given.
 */
package br.com.zenmeren.me.recepcao.exception;

public class VendaDuplicadaException extends RuntimeException {
	public VendaDuplicadaException(String mensagem) {
		super(mensagem);
	}
}
