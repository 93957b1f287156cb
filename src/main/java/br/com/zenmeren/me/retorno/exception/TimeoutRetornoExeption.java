/*
 * Checked exception built only from a message, with no cause.
 */
package br.com.zenmeren.me.retorno.exception;

public class TimeoutRetornoExeption extends Exception
{
	public TimeoutRetornoExeption(String message)
	{
		super(message);
	}
}
