/*
 * Unchecked exception that carries only a message, never a cause.
 */
package br.com.zenmeren.me.retorno.exception;

public class RetornoProcessamentoSefazVazioException extends RuntimeException {
	public RetornoProcessamentoSefazVazioException(String message) {
		super(message);
	}
}
