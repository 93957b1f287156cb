/*
 * Pairs a batch envelope with a print envelope and exposes the batch's lote as its processable
 * payload, so getProcessavel yields the batch while the print envelope is carried alongside.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.Processavel;

public class EEnvelopeEmissaoComImpressao extends EMensagemProcessavel
{
	private static final long serialVersionUID = 1L;

	private EEnvelopeImpressao envelopeImpressao;
	private EEnvelopeLote envelopeLote;
	
	private ELotePojo elote;

	public EEnvelopeImpressao getEnvelopeImpressao()
	{
		return envelopeImpressao;
	}

	public void setEnvelopeImpressao(EEnvelopeImpressao envelopeImpressao)
	{
		this.envelopeImpressao = envelopeImpressao;
	}

	public EEnvelopeLote getEnvelopeLote()
	{
		return envelopeLote;
	}

	public void setEnvelopeLote(EEnvelopeLote envelopeLote)
	{
		this.envelopeLote = envelopeLote;
		
		// The lote is copied when the envelope is set, so a later change to that envelope's lote
		// is not seen; a null envelope clears the payload.
		if(envelopeLote != null)
			this.elote = envelopeLote.getLote();
		else
			this.elote = null;
	}

	@Override
	public Processavel getProcessavel()
	{
		return elote;
	}

	@Override
	public void setProcessavel(Processavel processavel)
	{
		// Replaces only the payload; envelopeLote keeps its old value.
		elote = (ELotePojo) processavel;
	}
}
