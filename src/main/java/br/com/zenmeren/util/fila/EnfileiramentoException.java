package br.com.zenmeren.util.fila;

/**
 * Falha ao enfileirar ou consumir mensagens de uma fila.
 */
public class EnfileiramentoException extends Exception
{
	/**
	 * Root of the queue exceptions; catching it also catches the communication and permission
	 * failures.
	 */
	private static final long serialVersionUID = 1L;

	public EnfileiramentoException(String mensagem)
	{
		super(mensagem);
	}

	public EnfileiramentoException(Throwable causa)
	{
		super(causa);
	}

	public EnfileiramentoException(String mensagem, Throwable causa)
	{
		super(mensagem, causa);
	}
}
