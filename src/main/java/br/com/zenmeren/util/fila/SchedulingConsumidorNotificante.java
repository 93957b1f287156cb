package br.com.zenmeren.util.fila;

/**
 * Consumidor das filas locais que so entrega mensagens cuja propriedade de agendamento (epoch em
 * milissegundos) ja passou; com considerarNulo, tambem as que nao tem a propriedade.
 */
public class SchedulingConsumidorNotificante extends ConsumidorNotificante
{
	private final String propriedadeAgendamento;

	private final boolean considerarNulo;

	private final String selectorBase;

	public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener, String propriedadeAgendamento,
			boolean considerarNulo)
	{
		this(idFila, listener, propriedadeAgendamento, considerarNulo, null);
	}

	public SchedulingConsumidorNotificante(String idFila, ConsumidorListener listener, String propriedadeAgendamento,
			boolean considerarNulo, String selector)
	{
		super(idFila, null, listener, selector);
		this.propriedadeAgendamento = propriedadeAgendamento;
		this.considerarNulo = considerarNulo;
		this.selectorBase = selector;
	}

	@Override
	protected String getSelectorAtual()
	{
		// Rebuilt on each call with the current time, e.g. "prop <= 1000". A message becomes
		// eligible once its time has passed.
		String agendamento = propriedadeAgendamento + " <= " + System.currentTimeMillis();
		if (considerarNulo)
		{
			// The parentheses keep the OR from binding with the AND added below.
			agendamento = "(" + propriedadeAgendamento + " IS NULL OR " + agendamento + ")";
		}
		// A blank base selector is treated as none.
		if (selectorBase == null || selectorBase.trim().isEmpty())
		{
			return agendamento;
		}
		return "(" + selectorBase + ") AND " + agendamento;
	}
}
