package br.com.zenmeren.nfe.retorno.painelfiscal;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.nfe.envio.painelfiscal.ConversorInutilizacaoNFeTXTPainelFiscal;

/**
 * Geração de resposta para integração com o Painel Fiscal para inutilização de 
 * NFes.
 */
public class GeradorRespostaInutilizacaoNFeTXTPainelFiscal
		extends AbstractGeradorRespostaInutilizacaoTXTPainelFiscal {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// Recognition is delegated to the inbound inutilização converter, so a response is
		// generated only for messages that converter accepts.
		return ConversorInutilizacaoNFeTXTPainelFiscal.getInstance(null).reconhece(msg);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}

}
