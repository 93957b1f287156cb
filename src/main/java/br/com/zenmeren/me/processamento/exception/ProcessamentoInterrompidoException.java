/*
 * ProcessamentoException subtype that can be built only by wrapping a cause.
 */
package br.com.zenmeren.me.processamento.exception;

public class ProcessamentoInterrompidoException extends ProcessamentoException {

	public ProcessamentoInterrompidoException(Throwable cause) {
		super(cause);
	}

	
	
}
