/*
 * A GeradorRespostas implementation that recognizes no message and returns a null response list.
 */
package br.com.zenmeren.dfe.engines.resposta.gerador;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.GeradorRespostas;

import java.util.List;

public class GeradorRespostaNFSeFake implements GeradorRespostas {

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// Returning false for every message means this generator never claims an input.
		return false;
	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		return null;
	}

}
