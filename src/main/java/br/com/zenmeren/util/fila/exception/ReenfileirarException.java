package br.com.zenmeren.util.fila.exception;

/**
 * Lancada por um {@link br.com.zenmeren.util.fila.ConsumidorListener} para pedir que a mensagem
 * (com as propriedades que ele alterou) volte ao final da fila.
 */
public class ReenfileirarException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception unrelated to EnfileiramentoException, so catching queue failures does
	 * not catch it.
	 */
	public ReenfileirarException(String mensagem)
	{
		super(mensagem);
	}

	public ReenfileirarException(Throwable causa)
	{
		super(causa);
	}
}
