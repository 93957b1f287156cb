/*
 * Pairs an event envelope with a print envelope and inherits both processable accessors unchanged.
 */
package br.com.zenmeren.me.entidade.envelope;

public class EEnvelopeEventoCancelamentoComImpressao extends EMensagemProcessavel
{
	private EEnvelopeEventoDFe envelopeEventoDFe;
	/**
	 * Marked transient, so Java serialization leaves out the print envelope and it is null after
	 * deserialization.
	 */
	private transient EEnvelopeImpressao envelopeImpressao;

	public EEnvelopeEventoDFe getEnvelopeEventoDFe()
	{
		return envelopeEventoDFe;
	}

	public void setEnvelopeEventoDFe(EEnvelopeEventoDFe envelopeEventoDFe)
	{
		this.envelopeEventoDFe = envelopeEventoDFe;
	}

	public EEnvelopeImpressao getEnvelopeImpressao()
	{
		return envelopeImpressao;
	}

	public void setEnvelopeImpressao(EEnvelopeImpressao envelopeImpressao)
	{
		this.envelopeImpressao = envelopeImpressao;
	}
}
