/*
 * Delivers one unbound envelope to every configured EntregadorResposta in list order, wrapping it
 * in a single-element list because each deliverer's entregar takes a list of messages.
 */
package br.com.zenmeren.me.entrega;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.EntregadorResposta;
import br.com.zenmeren.me.retorno.exception.EntregaException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EntregaService {
	
	private static final Logger LOG = Logger.getLogger(EntregaService.class);
	
	private final List<EntregadorResposta> entregadores;

	public EntregaService(List<EntregadorResposta> entregadores) {
		this.entregadores = entregadores;
	}
	
	public void entregar(EMensagemCrua env, Map<String, Object> props) 
		throws EntregaException {
		
		// The same list object goes to every deliverer, so any change one makes to it is seen by
		// the next; an EntregaException from any deliverer stops the loop and propagates to the
		// consumer.
		List<EMensagemCrua> msgs = new ArrayList<EMensagemCrua>();
		msgs.add(env);
		for (EntregadorResposta entregador : entregadores) {
			if (LOG.isDebugEnabled() && msgs.size() > 0) {
				LOG.debug(String.format("Entregando resposta [0]%s com entregador %s", 
					msgs.get(0).getIdentificacao(), entregador.getClass().getSimpleName()));
			}
			
			entregador.entregar(msgs, props);
		}
	}
	
	public List<EntregadorResposta> getEntregadores() {
		return entregadores;
	}
}
