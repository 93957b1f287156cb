package br.com.zenmeren.util.fila;

/**
 * Falha de comunicacao com o servidor da fila (conexao, timeout, resposta vazia).
 */
public class FalhaComunicacaoException extends EnfileiramentoException
{
	private static final long serialVersionUID = 1L;

	public FalhaComunicacaoException()
	{
		// The cast picks the String constructor, because a bare null would match both the String
		// and the Throwable overloads.
		super((String) null);
	}

	public FalhaComunicacaoException(String mensagem)
	{
		super(mensagem);
	}

	public FalhaComunicacaoException(Throwable causa)
	{
		super(causa);
	}

	public FalhaComunicacaoException(String mensagem, Throwable causa)
	{
		super(mensagem, causa);
	}
}
