/*
 * Creates JMS consumers and enfileiradores that share one lazily opened ActiveMQ connection, each
 * with its own session. The URL comes from the mechanism property url, else the fila.jms.url
 * system property, else URL_PADRAO. The connection's exception listener calls descartarConexao,
 * which drops a failed connection so the next criarSessao opens a new one; sessions already made
 * on the dropped connection are not reopened.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.ConsumidorEmBatch;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;
import br.com.zenmeren.util.fila.FilaFactory;

import java.util.Arrays;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;
import org.apache.log4j.Logger;

/**
 * Filas JMS do broker local (o que o InicializacaoFila inicia, porta 16011). A URL pode ser trocada
 * por "idMecanismo.url" no fila-mecanismos.properties ou pela propriedade de sistema fila.jms.url.
 * A padrao tem a conexao em thread daemon: um programa que so enfileira termina ao fim do main.
 * Uma mensagem devolvida (rollback) volta para a fila na hora e sem limite de tentativas; quem
 * consome (ConsumidorNotificante) e que espera antes de tentar de novo.
 */
public class FilaJmsFactory implements AbstractFilaFactory
{
	private static final Logger LOG = Logger.getLogger(FilaJmsFactory.class);

	public static final String URL_PADRAO = "tcp://localhost:16011?daemon=true";

	private final String idMecanismo;

	private final ActiveMQConnectionFactory connectionFactory;

	/**
	 * Null until the first criarSessao and again after descartarConexao; read and written only
	 * under the instance lock.
	 */
	private Connection conexao;

	public FilaJmsFactory(String idMecanismo)
	{
		this.idMecanismo = idMecanismo;
		String url = idMecanismo == null ? null : FilaFactory.getPropriedadeMecanismo(idMecanismo, "url");
		if (url == null)
		{
			url = System.getProperty("fila.jms.url", URL_PADRAO);
		}
		connectionFactory = new ActiveMQConnectionFactory(url);
		// The broker pushes at most one message ahead to each consumer, so other consumers of the
		// same queue can take the rest.
		connectionFactory.getPrefetchPolicy().setQueuePrefetch(1);
		RedeliveryPolicy politica = connectionFactory.getRedeliveryPolicy();
		politica.setMaximumRedeliveries(RedeliveryPolicy.NO_MAXIMUM_REDELIVERIES);
		politica.setInitialRedeliveryDelay(0L);
		politica.setRedeliveryDelay(0L);
		// Only classes from these packages may be deserialized from object messages; reading an
		// object of any other class fails.
		connectionFactory.setTrustedPackages(Arrays.asList("java.lang", "java.util", "java.math", "br.com.zenmeren", "oobj"));
	}

	/**
	 * Sessao nova na conexao compartilhada, que e (re)criada quando preciso.
	 */
	synchronized Session criarSessao(boolean transacionada, int ackmode) throws EnfileiramentoException
	{
		try
		{
			if (conexao == null)
			{
				Connection nova = connectionFactory.createConnection();
				// The listener passes the connection it was registered on, so a late error from an
				// older connection cannot discard a newer one.
				nova.setExceptionListener(e -> descartarConexao(nova, e));
				nova.start();
				conexao = nova;
			}
			return conexao.createSession(transacionada, transacionada ? Session.SESSION_TRANSACTED : ackmode);
		}
		catch (JMSException e)
		{
			// When the failure came before conexao was assigned it is still null, and
			// descartarConexao returns at once.
			descartarConexao(conexao, e);
			throw new FalhaComunicacaoException("Falha ao conectar no broker de filas: " + e.getMessage(), e);
		}
	}

	private synchronized void descartarConexao(Connection conexaoComFalha, JMSException e)
	{
		// Ignores null and any connection that is no longer current, so repeated reports of one
		// failure close it only once.
		if (conexaoComFalha == null || conexaoComFalha != conexao)
		{
			return;
		}
		LOG.warn("Conexao com o broker de filas perdida: " + e.getMessage());
		conexao = null;
		try
		{
			conexaoComFalha.close();
		}
		catch (JMSException e1)
		{
			LOG.trace(e1);
		}
	}

	@Override
	public Consumidor getConsumidor(String idFila, boolean autoCommit, Map<String, String> messageProperties) throws EnfileiramentoException
	{
		return getConsumidor(idFila, autoCommit, JMSUtils.montarSeletor(messageProperties));
	}

	@Override
	public Consumidor getConsumidor(String idFila, boolean autoCommit, String messageSelector) throws EnfileiramentoException
	{
		return getConsumidor(idFila, autoCommit, Session.AUTO_ACKNOWLEDGE, messageSelector);
	}

	@Override
	public Consumidor getConsumidor(String idFila, boolean autoCommit, int ackmode, String messageSelector) throws EnfileiramentoException
	{
		// autoCommit false gives a transacted session, e.g. getConsumidor(fila) is transacted and
		// its messages leave the queue only on commit; autoCommit true uses ackmode.
		return new ConsumidorJms(criarSessao(!autoCommit, ackmode), idFila, messageSelector);
	}

	@Override
	public Consumidor getConsumidor(String idFila, boolean autoCommit) throws EnfileiramentoException
	{
		return getConsumidor(idFila, autoCommit, (String) null);
	}

	@Override
	public Consumidor getConsumidor(String idFila, Map<String, String> messageProperties) throws EnfileiramentoException
	{
		return getConsumidor(idFila, false, messageProperties);
	}

	@Override
	public Consumidor getConsumidor(String idFila, String messageSelector) throws EnfileiramentoException
	{
		return getConsumidor(idFila, false, messageSelector);
	}

	@Override
	public Consumidor getConsumidor(String idFila) throws EnfileiramentoException
	{
		return getConsumidor(idFila, false, (String) null);
	}

	@Override
	public Enfileirador getEnfileirador(String idFila, boolean autoCommit) throws EnfileiramentoException
	{
		// Always a non-transacted AUTO_ACKNOWLEDGE session; autoCommit is ignored.
		return new EnfileiradorJms(criarSessao(false, Session.AUTO_ACKNOWLEDGE), idFila);
	}

	@Override
	public Enfileirador getEnfileirador(String idFila) throws EnfileiramentoException
	{
		return getEnfileirador(idFila, true);
	}

	@Override
	public boolean ping()
	{
		try
		{
			// True when a session can be opened; as a side effect it opens the shared connection
			// if there was none.
			criarSessao(false, Session.AUTO_ACKNOWLEDGE).close();
			return true;
		}
		catch (EnfileiramentoException | JMSException e)
		{
			LOG.debug("Broker de filas nao responde: " + e.getMessage());
			return false;
		}
	}

	@Override
	public ConsumidorEmBatch getConsumidorEmBatch(String idFila, int ackmode, String messageSelector) throws EnfileiramentoException
	{
		// Always transacted, so the ackmode argument has no effect.
		return new ConsumidorEmBatchJms(new ConsumidorJms(criarSessao(true, ackmode), idFila, messageSelector));
	}

	public String getIdMecanismo()
	{
		return idMecanismo;
	}
}
