/*
 * Pairs a print envelope with a print-dispatch envelope and takes its processable payload from the
 * dispatch envelope.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.Processavel;

public class EEnvelopeEnvioEmissaoComImpressao extends EMensagemProcessavel
{
	private static final long serialVersionUID = 1L;

	private EEnvelopeImpressao envelopeImpressao;
	private EEnvelopeEnvioImpressao envelopeEnvioImpressao;
	
	private Processavel processavel;

	public EEnvelopeImpressao getEnvelopeImpressao()
	{
		return envelopeImpressao;
	}

	public void setEnvelopeImpressao(EEnvelopeImpressao envelopeImpressao)
	{
		this.envelopeImpressao = envelopeImpressao;
	}

	public EEnvelopeEnvioImpressao getEnvelopeEnvioImpressao()
	{
		return envelopeEnvioImpressao;
	}

	public void setEnvelopeEnvioImpressao(EEnvelopeEnvioImpressao envelopeLote)
	{
		this.envelopeEnvioImpressao = envelopeLote;
		
		// The payload is copied when the envelope is set, so later changes to it are not
		// reflected; a null envelope clears the payload.
		if(envelopeLote != null)
			this.processavel = envelopeLote.getProcessavel();
		else
			this.processavel = null;
	}

	@Override
	public Processavel getProcessavel()
	{
		return processavel;
	}

	@Override
	public void setProcessavel(Processavel processavel)
	{
		// Unlike setEnvelopeEnvioImpressao, this takes any Processavel and leaves
		// envelopeEnvioImpressao untouched.
		this.processavel = processavel;
	}
}
