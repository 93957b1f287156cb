/*
 * Exception type under RetornoException whose four constructors only forward an optional message
 * and cause up the chain.
 */
package br.com.zenmeren.me.retorno.exception;

public class EntregaException extends RetornoException {

	private static final long serialVersionUID = -602187524529730833L;
	
	public EntregaException() 
	{
		
	}

	public EntregaException(String message, Throwable cause) {
		super(message, cause);		
	}

	public EntregaException(String message) {
		super(message);		
	}

	public EntregaException(Throwable cause) {
		super(cause);
	}	

}
