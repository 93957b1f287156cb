/*
 * Accepts every message and returns it as the only element of a new mutable list.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

import java.util.ArrayList;
import java.util.List;

public class GeradorRespostasDFeEngine implements GeradorRespostas {

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		// Returns true unconditionally, so this generator applies to any message it is asked
		// about.
		return true;
	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		List<EMensagemCrua> retorno = new ArrayList<>();
		retorno.add(env);
		return retorno;
	}

}
