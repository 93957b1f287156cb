package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.retorno.exception.RetornoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.log4j.Logger;

/**
 * Servico que gera respostas para as mensagens recebidas e as entrega.<br>
 * <br>
 * O primeiro gerador que reconhece a mensagem gera as respostas, e o primeiro entregador
 * que as reconhece faz a entrega. Descartadores ficam sempre por ultimo.
 */
public class RespostaService {
	
	private static final Logger LOG = Logger.getLogger(RespostaService.class);
	
	private final List<GeradorRespostas> geradores;
	private final List<EntregadorResposta> entregadores;
	
	// A lista recebida nao e alterada; quando for preciso reordenar, usamos uma nova referencia.
	public RespostaService(List<GeradorRespostas> geradores, List<EntregadorResposta> entregadores) {
		// Descartadores are moved to the end so they are consulted only after every other
		// generator and entregador.
		this.geradores = obtemListaComDescartadorPorUltimo(geradores, DescartaGeradorRespostas.class);
		this.entregadores = obtemListaComDescartadorPorUltimo(entregadores, DescartaEntregadorRespostas.class);
	}
	
	private <E, D extends E> List<E> obtemListaComDescartadorPorUltimo(List<E> lista, Class<D> classeDescartador) {
		// Only the first instance of the descartador class is moved; any further instances keep
		// their place.
		@SuppressWarnings("unchecked")
		D descartador = (D) CollectionUtils.find(lista, InstanceofPredicate.getInstance(classeDescartador));
		
		if(descartador == null) {
			// The list received is returned unchanged when there is no descartador.
			return lista;
		}
		
		List<E> novaLista = new ArrayList<E>(lista);
		novaLista.remove(descartador);
		// Example: [D, A, B] becomes [A, B, D].
		novaLista.add(descartador);
		
		return novaLista;
	}

	/**
	 * Gera as respostas da mensagem e as entrega
	 * 
	 * @param entrada
	 * @throws RetornoException
	 */
	public void responder(EMensagemCrua entrada, Map<String,? extends Object> props) throws RetornoException {
		
		GeradorRespostas gerador = getGerador(entrada);
		LOG.debug(String.format("Gerando resposta para arquivo %s com gerador %s", entrada.getIdentificacao(), gerador.getClass().getSimpleName()));
		List<EMensagemCrua> msg = gerador.gerarResposta(entrada);
				
		/* O primeiro entregador que reconhece a mensagem faz a entrega;
		 * o descartador, se houver, e consultado por ultimo.
		 */
		EntregadorResposta entregador = getEntregador(entrada, msg);
		// msg may be null or empty; the log is skipped in that case, but entregar still receives
		// it.
		if(LOG.isDebugEnabled() && CollectionUtils.isNotEmpty(msg)) {
			LOG.debug(String.format("Entregando resposta [0]%s com entregador %s", msg.get(0).getIdentificacao(), entregador.getClass().getSimpleName()));
		}
		entregador.entregar(msg, props);
	}
	
	/**
	 * Retorna o primeiro gerador de respostas que reconhece essa mensagem
	 * 
	 * @param msg
	 * @return
	 * @throws RetornoException 
	 */
	public GeradorRespostas getGerador(EMensagemCrua msg) throws RetornoException {
		for (GeradorRespostas gerador : geradores) {
			try {
				// A generator that throws while recognizing is logged and skipped, and the next
				// one is tried.
				if (gerador.reconhece(msg)) {
					return gerador;
				}
			} catch (RuntimeException e) {
				LOG.warn("Falha na consulta de reconhecimento do gerador: " + e.getMessage(), e);
			}
		}
		throw new RetornoException("Nao encontrei gerador de resposta para a mensagem " 
				+ msg.getIdentificacao() + " - " + msg.getMetaMensagem().getNome());
	}
	
	private EntregadorResposta getEntregador(final EMensagemCrua msgProc, List<EMensagemCrua> msgs) throws RetornoException {
		
		for (EntregadorResposta entregador : entregadores) {
			// Unlike the generators, an exception here is not caught and aborts the response.
			if (entregador.reconhece(msgProc, msgs)) {
				return entregador;
			}
		}
		throw new RetornoException(
				"Nao encontrei entregador de resposta para a mensagem " + msgProc.getIdentificacao());
	}

	public List<GeradorRespostas> getGeradores() {
		return geradores;
	}

	public List<EntregadorResposta> getEntregadores() {
		return entregadores;
	}
	
}
