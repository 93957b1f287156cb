/*
 * Ties the generic cancellation reply to NF-e: it accepts exactly the messages that the NF-e
 * cancellation converter recognises, and reports the NF-e model for status mapping.
 */
package br.com.zenmeren.nfe.retorno.painelfiscal;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.nfe.envio.painelfiscal.ConversorCancelamentoNFeTXTPainelFiscal;

/**
 * Gerador de resposta do Painel Fiscal para cancelamento de NF-e.
 */
public class GeradorRespostaCancelamentoNFeTXTPainelFiscal
		extends AbstractGeradorRespostaCancelamentoTXTPainelFiscal {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return ConversorCancelamentoNFeTXTPainelFiscal.getInstance(null).reconhece(msg);
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	protected MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}

}
