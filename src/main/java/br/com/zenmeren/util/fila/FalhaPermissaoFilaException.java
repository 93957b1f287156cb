package br.com.zenmeren.util.fila;

/**
 * O servidor da fila recusou o acesso a fila (sem permissao). Nao adianta insistir.
 */
public class FalhaPermissaoFilaException extends EnfileiramentoException
{
	private static final long serialVersionUID = 1L;

	/**
	 * ClienteFilaHttp raises this for HTTP 401 and 403 replies, whatever the queue.
	 */
	public FalhaPermissaoFilaException(String mensagem)
	{
		super(mensagem);
	}
}
