/*
 * Runs one byte payload through every configured binary deliverer in list order, passing each the
 * same array and property map.
 */
package br.com.zenmeren.me.entrega;

import br.com.zenmeren.me.retorno.EntregadorRespostaBinaria;
import br.com.zenmeren.me.retorno.exception.EntregaException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EntregaBinariaService {
	
	private static Logger log = Logger.getLogger(EntregaBinariaService.class);
	
	private final List<EntregadorRespostaBinaria> entregadores;

	public EntregaBinariaService(List<EntregadorRespostaBinaria> entregadores) {
		this.entregadores = entregadores;
	}
	
	public void entregar(byte[] bytes, Map<String, ? extends Object> props) 
		throws EntregaException {
		
		for (EntregadorRespostaBinaria entregador : entregadores) {
			log.debug(String.format("Entregando resposta binaria [0]%s com entregador %s",
					props.get("nome"), entregador.getClass().getSimpleName()));
			// An EntregaException from one deliverer ends the loop, so later deliverers are
			// skipped for this message.
			entregador.entregar(bytes, props);
		}
	}
	
	/**
	 * Returns the same list object passed to the constructor, not a copy.
	 */
	public List<EntregadorRespostaBinaria> getEntregadores() {
		return entregadores;
	}
}
