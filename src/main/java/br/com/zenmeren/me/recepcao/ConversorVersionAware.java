/*
 * A Conversor that also reports its operation and works out the target layout version of a raw
 * message, failing with ConversaoException.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;

public interface ConversorVersionAware extends Conversor {
	public VERSAO_ME determinarVersaoDestino(EMensagemCrua emsg) throws ConversaoException;
	public OPERACAO getOperacao();
}
