/*
 * Accepts only messages whose exact class is EMensagemCrua, not a subclass, and whose lower-cased
 * name fits the numbered n-file pattern.
 */
package br.com.zenmeren.me.retorno.os;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

public class GeradorRespostaCruaOpenSolutionBureau extends GeradorRespostaCruaOpenSolution {

	@Override
	public boolean reconhece(EMensagemCrua env) {
		return env.getClass().equals(EMensagemCrua.class) &&
				env.getMetaMensagem().getNome().toLowerCase().matches(
				"([a-zA-Z0-9 \\-_]*[\\\\\\/])*n[0-9]{1,15}(-[0-9]{1,3})?.txt");
	}

}
