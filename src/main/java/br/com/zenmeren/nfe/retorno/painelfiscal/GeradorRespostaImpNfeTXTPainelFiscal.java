package br.com.zenmeren.nfe.retorno.painelfiscal;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaImpOobj;
import br.com.zenmeren.nfe.envio.painelfiscal.ConversorEnvioNFeTXTPainelFiscal;

/**
 * Gerador de resposta padrão para a solicitação de impressão de NF-e
 * recebida pela integração com o Painel Fiscal.
 */
public class GeradorRespostaImpNfeTXTPainelFiscal
		extends GeradorRespostaImpOobj {
	
	/**
	 * Both checks must pass: the message has to be a print envelope, and the NF-e send converter
	 * has to recognise it.
	 */
	@Override
	public boolean reconhece(EMensagemCrua env) {
		if (env instanceof EEnvelopeEnvioImpressao
				&& ConversorEnvioNFeTXTPainelFiscal
					.getInstance(null).reconhece(env)) {
			return true;
		}
		return false;
	}
}
