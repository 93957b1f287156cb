package br.com.zenmeren.util.fila.http;

import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.ConsumidorEmBatch;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * Consome de uma fila do servidor de filas HTTP. As mensagens recebidas ficam reservadas no servidor
 * ate o commit (confirmar) ou o rollback (devolver); ao fechar, as pendentes sao devolvidas.
 */
public class ConsumidorHttp implements Consumidor, ConsumidorEmBatch
{
	private static final Logger LOG = Logger.getLogger(ConsumidorHttp.class);

	private final ClienteFilaHttp cliente;

	private final String idFila;

	private final String seletor;

	private final boolean autoCommit;

	/**
	 * Ids received and not yet confirmed or returned.
	 */
	private final List<String> pendentes = new ArrayList<String>();

	ConsumidorHttp(ClienteFilaHttp cliente, String idFila, String seletor, boolean autoCommit)
	{
		this.cliente = cliente;
		this.idFila = idFila;
		this.seletor = seletor;
		this.autoCommit = autoCommit;
	}

	@Override
	public Message consumir(long timeoutMs) throws EnfileiramentoException
	{
		List<Message> mensagens = consumir(1, timeoutMs);
		return mensagens.isEmpty() ? null : mensagens.get(0);
	}

	@Override
	public List<Message> consumir(int quantidade, long timeoutMs) throws EnfileiramentoException
	{
		Map<String, Message> recebidas = cliente.consumir(idFila, seletor, quantidade, timeoutMs);
		// Recorded before any auto-commit, so the commit confirms exactly these ids.
		pendentes.addAll(recebidas.keySet());
		if (autoCommit)
		{
			commit();
		}
		return new ArrayList<Message>(recebidas.values());
	}

	/**
	 * O protocolo nao consulta a fila sem reservar mensagens; responde sempre false.
	 */
	@Override
	public boolean hasNext()
	{
		return false;
	}

	@Override
	public void commit() throws EnfileiramentoException
	{
		cliente.confirmar(idFila, pendentes, true);
		// Cleared only when the call succeeds. After a failure the same ids go again on the next
		// commit, rollback or fechar.
		pendentes.clear();
	}

	@Override
	public void rollback() throws EnfileiramentoException
	{
		cliente.confirmar(idFila, pendentes, false);
		pendentes.clear();
	}

	@Override
	public void fechar()
	{
		try
		{
			// Returns pending messages to the server. A failure is only logged, so closing never
			// throws.
			rollback();
		}
		catch (EnfileiramentoException e)
		{
			LOG.warn("Falha ao devolver mensagens da fila " + idFila + ": " + e.getMessage());
		}
	}
}
