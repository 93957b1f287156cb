/*
 * Envelope carrying a cancellation (ECancelamento) as its processable payload, reachable through
 * its own accessors and the Processavel overrides.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.Processavel;

public class EEnvelopeCancelamento extends EMensagemProcessavel
{
	private static final long serialVersionUID = -2293159734391534510L;
	
	private ECancelamento eCanc;
	
	public ECancelamento getECanc()
	{
		return eCanc;
	}
	
	public void setECanc(ECancelamento canc)
	{
		eCanc = canc;
	}


	@Override
	public Processavel getProcessavel()
	{
		return eCanc;
	}


	@Override
	public void setProcessavel(Processavel processavel)
	{
		// Any Processavel other than ECancelamento fails the cast.
		eCanc = (ECancelamento) processavel;
	}
}
