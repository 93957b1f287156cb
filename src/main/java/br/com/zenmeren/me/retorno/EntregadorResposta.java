/*
 * Contract for response deliverers: reconhece decides whether to take a processed message and its
 * responses, and entregar sends a list with properties.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.exception.EntregaException;

import java.util.List;
import java.util.Map;

public interface EntregadorResposta {
	boolean reconhece(EMensagemCrua msgProc, List<EMensagemCrua> msgs);
	void entregar(List<EMensagemCrua> list, Map<String, ? extends Object> props) throws EntregaException;
}
