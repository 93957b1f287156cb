/*
 * Envelope whose processable payload is an EEventoDFe, reachable through getEvento or the
 * Processavel overrides.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.Processavel;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;

public class EEnvelopeEventoDFe extends EMensagemProcessavel
{
	private static final long serialVersionUID = -6628782758149704004L;

	private EEventoDFe evento;

	public EEventoDFe getEvento()
	{
		return evento;
	}

	public void setEvento(EEventoDFe evento)
	{
		this.evento = evento;
	}

	@Override
	public Processavel getProcessavel()
	{
		return getEvento();
	}

	@Override
	public void setProcessavel(Processavel processavel)
	{
		// Any Processavel other than EEventoDFe fails the cast with ClassCastException.
		this.evento = (EEventoDFe) processavel;
	}
}
