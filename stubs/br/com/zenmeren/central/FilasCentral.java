// Stand-in for the maker's central service (not had here): the central's named queues, kept in
// memory, for the HTTP queue mechanism ("motorcentral", protocol in ConstantesFilaHttp). Messages are
// the protocol's JSON maps {id, tipo, conteudo, propriedades}; consumed ones stay reserved until they
// are confirmed or given back. JMS selectors are evaluated on the message properties by ActiveMQ's
// selector parser.
package br.com.zenmeren.central;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jms.JMSException;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.filter.BooleanExpression;
import org.apache.activemq.filter.MessageEvaluationContext;
import org.apache.activemq.selector.SelectorParser;
import org.apache.log4j.Logger;

public class FilasCentral
{
	private static final Logger LOG = Logger.getLogger(FilasCentral.class);

	private final Map<String, LinkedList<Map<String, Object>>> filas = new HashMap<String, LinkedList<Map<String, Object>>>();

	/**
	 * Mensagens entregues e ainda nao confirmadas, pelo id, com a fila de onde sairam.
	 */
	private final Map<String, Object[]> reservadas = new HashMap<String, Object[]>();

	/**
	 * Poe a mensagem no fim da fila, com um id novo.
	 */
	public synchronized void enfileirar(String fila, Map<String, Object> mensagem)
	{
		Map<String, Object> copia = new LinkedHashMap<String, Object>(mensagem);
		copia.put("id", UUID.randomUUID().toString());
		getFila(fila).add(copia);
		LOG.debug("Mensagem enfileirada em " + fila + ": " + copia.get("id"));
		notifyAll();
	}

	/**
	 * Ate quantidade mensagens que atendem ao seletor (null: todas), esperando ate esperaMs por
	 * alguma; as entregues ficam reservadas.
	 */
	public synchronized List<Map<String, Object>> consumir(String fila, String seletor, int quantidade, long esperaMs)
			throws JMSException
	{
		BooleanExpression expressao = seletor == null || seletor.trim().isEmpty() ? null : SelectorParser.parse(seletor);
		long limite = System.currentTimeMillis() + esperaMs;
		List<Map<String, Object>> entregues = new ArrayList<Map<String, Object>>();
		while (true)
		{
			for (Iterator<Map<String, Object>> it = getFila(fila).iterator(); it.hasNext() && entregues.size() < quantidade;)
			{
				Map<String, Object> mensagem = it.next();
				if (atende(expressao, mensagem))
				{
					it.remove();
					reservadas.put((String) mensagem.get("id"), new Object[] { fila, mensagem });
					entregues.add(mensagem);
				}
			}
			long resta = limite - System.currentTimeMillis();
			if (!entregues.isEmpty() || resta <= 0)
			{
				return entregues;
			}
			try
			{
				wait(resta);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return entregues;
			}
		}
	}

	/**
	 * Confirmadas saem de vez; devolvidas voltam para o inicio da sua fila.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void confirmar(List<String> ids, boolean confirmar)
	{
		for (int i = ids.size() - 1; i >= 0; i--)
		{
			Object[] reservada = reservadas.remove(ids.get(i));
			if (reservada != null && !confirmar)
			{
				getFila((String) reservada[0]).addFirst((Map<String, Object>) reservada[1]);
			}
		}
		if (!confirmar)
		{
			notifyAll();
		}
	}

	public synchronized int contar(String fila)
	{
		return getFila(fila).size();
	}

	private LinkedList<Map<String, Object>> getFila(String fila)
	{
		LinkedList<Map<String, Object>> mensagens = filas.get(fila);
		if (mensagens == null)
		{
			mensagens = new LinkedList<Map<String, Object>>();
			filas.put(fila, mensagens);
		}
		return mensagens;
	}

	@SuppressWarnings("unchecked")
	private static boolean atende(BooleanExpression expressao, Map<String, Object> mensagem) throws JMSException
	{
		if (expressao == null)
		{
			return true;
		}
		// Selectors see only the entries of "propriedades"; unlike a message on an ActiveMQ
		// broker, no JMS header field such as JMSMessageID is taken from the message.
		ActiveMQMessage propriedades = new ActiveMQMessage();
		Object mapa = mensagem.get("propriedades");
		if (mapa instanceof Map)
		{
			for (Map.Entry<String, Object> propriedade : ((Map<String, Object>) mapa).entrySet())
			{
				if (propriedade.getValue() != null)
				{
					propriedades.setObjectProperty(propriedade.getKey(), propriedade.getValue());
				}
			}
		}
		MessageEvaluationContext contexto = new MessageEvaluationContext();
		contexto.setMessageReference(propriedades);
		return expressao.matches(contexto);
	}
}
