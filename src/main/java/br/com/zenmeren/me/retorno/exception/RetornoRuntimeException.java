/*
 * Unchecked exception with the four usual constructors, each passing message and cause straight to
 * RuntimeException.
 */
package br.com.zenmeren.me.retorno.exception;

public class RetornoRuntimeException extends RuntimeException {

	public RetornoRuntimeException() 
	{
		
	}

	public RetornoRuntimeException(String message) 
	{
		super(message);		
	}

	public RetornoRuntimeException(String message, Throwable cause) 
	{
		super(message, cause);		
	}

	public RetornoRuntimeException(Throwable cause) 
	{
		super(cause);
	}

}
