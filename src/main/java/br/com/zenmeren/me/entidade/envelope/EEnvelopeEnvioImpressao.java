/*
 * Envelope whose processable payload is a print request (EEnvioImpressao). Its two factories build
 * the request from either an electronic message or a CFe through the matching EEnvioImpressao
 * factory. Both then wrap the request with the given metadata, so both produce the same envelope
 * shape.
 */
package br.com.zenmeren.me.entidade.envelope;

import br.com.zenmeren.me.entidade.EEnvioImpressao;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.Processavel;
import br.com.zenmeren.model.entidades.cfe.CFe;

public class EEnvelopeEnvioImpressao extends EMensagemProcessavel
{
	private static final long serialVersionUID = 2864668459378517652L;
	
	private EEnvioImpressao envioImpressao;

	public EEnvioImpressao getEnvioImpressao()
	{
		return envioImpressao;
	}

	public void setEnvioImpressao(EEnvioImpressao envioImpressao)
	{
		this.envioImpressao = envioImpressao;
	}

	@Override
	public Processavel getProcessavel()
	{
		return envioImpressao;
	}

	@Override
	public void setProcessavel(Processavel processavel)
	{
		// Accepts only EEnvioImpressao; any other payload fails the cast.
		this.envioImpressao = (EEnvioImpressao) processavel;
	}

	public static EEnvelopeEnvioImpressao newEEnvioImpressao(EMensagemEletronicaPojo eme, EMetaMensagem meta)
	{
		var imp = EEnvioImpressao.newEEnvioImpressao(eme);

		var env = new EEnvelopeEnvioImpressao();
		env.setEnvioImpressao(imp);
		env.setMetaMensagem(meta);
		
		return env;
	}

	/**
	 * Same steps as the overload above, with the request built from a CFe instead.
	 */
	public static EEnvelopeEnvioImpressao newEEnvioImpressao(CFe cfe, EMetaMensagem meta)
	{
		var imp = EEnvioImpressao.newEEnvioImpressao(cfe);

		var env = new EEnvelopeEnvioImpressao();
		env.setEnvioImpressao(imp);
		env.setMetaMensagem(meta);
		
		return env;
	}
}
