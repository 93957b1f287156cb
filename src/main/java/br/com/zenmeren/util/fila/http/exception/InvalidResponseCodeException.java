package br.com.zenmeren.util.fila.http.exception;

/**
 * O servidor das filas HTTP respondeu com um codigo diferente de OK numa fila que permite excecao
 * nesse caso.
 */
public class InvalidResponseCodeException extends EnfileiramentoHttpException
{
	private static final long serialVersionUID = 1L;

	private final int codigo;

	/**
	 * The code prefixes the message, so 503 with "busy" gives "503: busy". getCodigo still returns
	 * 503 as a number.
	 */
	public InvalidResponseCodeException(int codigo, String mensagem)
	{
		super(codigo + ": " + mensagem);
		this.codigo = codigo;
	}

	public int getCodigo()
	{
		return codigo;
	}
}
