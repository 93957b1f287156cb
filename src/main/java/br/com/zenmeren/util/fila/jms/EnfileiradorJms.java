/*
 * Owns one JMS session and one producer on a named queue, both set up in the constructor; if setup
 * fails the session is closed before the error propagates. Sends, counting and closing are
 * synchronized on the instance so only one thread uses the session at a time, as JMS requires of a
 * session. A Serializable becomes a message through JMSUtils.criarMensagem and a ready Message
 * goes through JMSUtils.copiar on this session; properties are set before each send, and every JMS
 * failure becomes a FalhaComunicacaoException.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Envia mensagens persistentes para uma fila do broker local.
 */
public class EnfileiradorJms implements Enfileirador
{
	private static final Logger LOG = Logger.getLogger(EnfileiradorJms.class);

	private final Session sessao;

	private final MessageProducer producer;

	private final String nomeFila;

	EnfileiradorJms(Session sessao, String nomeFila) throws EnfileiramentoException
	{
		this.sessao = sessao;
		this.nomeFila = nomeFila;
		try
		{
			producer = sessao.createProducer(sessao.createQueue(nomeFila));
			// Persistent delivery: the broker keeps these messages across its own restarts.
			producer.setDeliveryMode(DeliveryMode.PERSISTENT);
		}
		catch (JMSException e)
		{
			JMSUtils.fecharSessao(sessao);
			throw new FalhaComunicacaoException("Falha ao abrir a fila " + nomeFila + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void enfileirar(Serializable conteudo) throws EnfileiramentoException
	{
		enfileirar(conteudo, null);
	}

	@Override
	public synchronized void enfileirar(Serializable conteudo, Map<String, ? extends Object> propriedades) throws EnfileiramentoException
	{
		try
		{
			Message mensagem = JMSUtils.criarMensagem(sessao, conteudo);
			JMSUtils.setProperties(mensagem, propriedades);
			producer.send(mensagem);
		}
		catch (JMSException e)
		{
			throw new FalhaComunicacaoException("Falha ao enfileirar na fila " + nomeFila + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void enfileirar(Message mensagem) throws EnfileiramentoException
	{
		enfileirar(mensagem, null);
	}

	@Override
	public synchronized void enfileirar(Message mensagem, Map<String, ? extends Object> propriedades) throws EnfileiramentoException
	{
		try
		{
			// Properties are set on what copiar returns, and that is what gets sent.
			Message copia = JMSUtils.copiar(sessao, mensagem);
			JMSUtils.setProperties(copia, propriedades);
			producer.send(copia);
		}
		catch (JMSException e)
		{
			throw new FalhaComunicacaoException("Falha ao enfileirar na fila " + nomeFila + ": " + e.getMessage(), e);
		}
	}

	@Override
	public synchronized int contarMensagens() throws EnfileiramentoException
	{
		try
		{
			// Counts by browsing the whole queue with no selector, so the cost grows with queue
			// size; the browser is closed in finally even if enumeration fails.
			QueueBrowser browser = sessao.createBrowser(sessao.createQueue(nomeFila));
			try
			{
				int quantidade = 0;
				for (Enumeration<?> mensagens = browser.getEnumeration(); mensagens.hasMoreElements(); mensagens.nextElement())
				{
					quantidade++;
				}
				return quantidade;
			}
			finally
			{
				browser.close();
			}
		}
		catch (JMSException e)
		{
			throw new FalhaComunicacaoException("Falha ao contar mensagens da fila " + nomeFila + ": " + e.getMessage(), e);
		}
	}

	@Override
	public String getNomeFila()
	{
		return nomeFila;
	}

	@Override
	public synchronized void fechar() throws EnfileiramentoException
	{
		try
		{
			// Closing the session also closes its producer; the connection it belongs to is not
			// closed here. A failure is logged at debug and rethrown.
			sessao.close();
		}
		catch (JMSException e)
		{
			LOG.debug("Falha ao fechar a fila " + nomeFila, e);
			throw new FalhaComunicacaoException("Falha ao fechar a fila " + nomeFila + ": " + e.getMessage(), e);
		}
	}
}
