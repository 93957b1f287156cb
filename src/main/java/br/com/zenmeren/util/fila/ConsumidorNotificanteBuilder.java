package br.com.zenmeren.util.fila;

/**
 * Monta um {@link ConsumidorNotificante} da fila, do mecanismo (null: filas locais) e do listener
 * dados.
 */
public class ConsumidorNotificanteBuilder
{
	private final String idFila;

	private final String mecanismo;

	private final ConsumidorListener listener;

	/**
	 * Stays null when withSelector is not called, so the consumer receives every message.
	 */
	private String selector;

	public ConsumidorNotificanteBuilder(String idFila, String mecanismo, ConsumidorListener listener)
	{
		this.idFila = idFila;
		this.mecanismo = mecanismo;
		this.listener = listener;
	}

	public ConsumidorNotificanteBuilder withSelector(String selector)
	{
		this.selector = selector;
		return this;
	}

	public ConsumidorNotificante build()
	{
		// Timeouts and idle mode keep their defaults (1 s timeout, no delay, idle mode off); set
		// them on the built object.
		return new ConsumidorNotificante(idFila, mecanismo, listener, selector);
	}
}
