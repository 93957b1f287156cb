/*
 * Builds HTTP-backed consumers and enfileiradores that all share one ClienteFilaHttp made in the
 * constructor. The constructor reads the provider class name from the mechanism properties and
 * instantiates it by reflection, so a missing or unloadable entry fails construction with
 * IllegalStateException. The getConsumidor overloads funnel into the String-selector one, turning
 * a property map into a selector with JMSUtils and defaulting autoCommit to false; ack modes are
 * accepted and dropped.
 */
package br.com.zenmeren.util.fila.http;

import br.com.zenmeren.util.fila.AbstractFilaFactory;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.ConsumidorEmBatch;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FilaFactory;
import br.com.zenmeren.util.fila.jms.JMSUtils;

import java.util.Map;

/**
 * Filas de um servidor por HTTP (o motor central), no protocolo de {@link ConstantesFilaHttp}. A
 * configuracao de conexao vem da classe nomeada por "idMecanismo.config" no
 * fila-mecanismos.properties. Todo consumidor trabalha como transacionado: as mensagens so saem da
 * fila no commit (com auto commit, logo que recebidas).
 */
public class FilaHttpFactory implements AbstractFilaFactory
{
	private final String idMecanismo;

	private final ClienteFilaHttp cliente;

	public FilaHttpFactory(String idMecanismo)
	{
		this.idMecanismo = idMecanismo;
		String classe = FilaFactory.getPropriedadeMecanismo(idMecanismo, "config");
		if (classe == null)
		{
			// No default: a mechanism of this kind must name its config class.
			throw new IllegalStateException("Mecanismo " + idMecanismo + " sem " + idMecanismo + ".config");
		}
		try
		{
			// Needs a public no-arg constructor; trim allows spaces around the name in the
			// properties file. A class that does not implement FilaHttpConnectionConfigProvider
			// fails with ClassCastException, which is not wrapped.
			cliente = new ClienteFilaHttp((FilaHttpConnectionConfigProvider) Class.forName(classe.trim()).getConstructor().newInstance());
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Configuracao de filas HTTP invalida: " + classe, e);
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
		return new ConsumidorHttp(cliente, idFila, messageSelector, autoCommit);
	}

	@Override
	public Consumidor getConsumidor(String idFila, boolean autoCommit, int ackmode, String messageSelector) throws EnfileiramentoException
	{
		// The ack mode has no use over HTTP and is dropped.
		return getConsumidor(idFila, autoCommit, messageSelector);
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
		// autoCommit is ignored; each send is a separate HTTP call anyway.
		return new EnfileiradorHttp(cliente, idFila);
	}

	@Override
	public Enfileirador getEnfileirador(String idFila) throws EnfileiramentoException
	{
		return getEnfileirador(idFila, true);
	}

	@Override
	public boolean ping()
	{
		return cliente.ping();
	}

	@Override
	public ConsumidorEmBatch getConsumidorEmBatch(String idFila, int ackmode, String messageSelector) throws EnfileiramentoException
	{
		// Always autoCommit false, so a batch stays reserved until the caller commits or rolls
		// back.
		return new ConsumidorHttp(cliente, idFila, messageSelector, false);
	}

	public String getIdMecanismo()
	{
		return idMecanismo;
	}
}
