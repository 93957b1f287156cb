package br.com.zenmeren.util.fila.http.exception;

import br.com.zenmeren.util.fila.EnfileiramentoException;

/**
 * O servidor das filas HTTP nao aceitou a chamada.
 */
public class EnfileiramentoHttpException extends EnfileiramentoException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Takes no cause: the message alone carries what the server answered.
	 */
	public EnfileiramentoHttpException(String mensagem)
	{
		super(mensagem);
	}
}
