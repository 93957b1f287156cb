/*
 * Wraps one JMS session and one consumer on a queue, both made in the constructor; if setup fails
 * the session is closed before the error is thrown. Ids of received messages are kept until commit
 * or rollback so hasNext can skip them while browsing. Each JMS failure becomes a
 * FalhaComunicacaoException naming the queue.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;

/**
 * Consome de uma fila do broker local. Numa sessao transacionada as mensagens recebidas so saem da
 * fila no commit.
 */
public class ConsumidorJms implements Consumidor
{
	private final Session sessao;

	private final Queue fila;

	private final String seletor;

	private final MessageConsumer consumer;

	/**
	 * Ids received since the last commit or rollback; hasNext skips any browsed message whose id
	 * is here.
	 */
	private final Set<String> pendentes = new HashSet<String>();

	ConsumidorJms(Session sessao, String idFila, String seletor) throws EnfileiramentoException
	{
		this.sessao = sessao;
		this.seletor = seletor;
		try
		{
			fila = sessao.createQueue(idFila);
			consumer = sessao.createConsumer(fila, seletor);
		}
		catch (JMSException e)
		{
			JMSUtils.fecharSessao(sessao);
			throw new FalhaComunicacaoException("Falha ao consumir a fila " + idFila + ": " + e.getMessage(), e);
		}
	}

	@Override
	public Message consumir(long timeoutMs) throws EnfileiramentoException
	{
		try
		{
			// A timeout of 0 or less means no wait at all, not the JMS meaning of receive(0),
			// which blocks with no limit.
			Message mensagem = timeoutMs > 0 ? consumer.receive(timeoutMs) : consumer.receiveNoWait();
			if (mensagem != null && mensagem.getJMSMessageID() != null)
			{
				pendentes.add(mensagem.getJMSMessageID());
			}
			return mensagem;
		}
		catch (JMSException e)
		{
			throw new FalhaComunicacaoException(erro("consumir", e), e);
		}
	}

	@Override
	public boolean hasNext() throws EnfileiramentoException
	{
		try
		{
			// Same selector as the consumer, so only messages this consumer could receive are
			// counted.
			QueueBrowser browser = sessao.createBrowser(fila, seletor);
			try
			{
				for (Enumeration<?> mensagens = browser.getEnumeration(); mensagens.hasMoreElements();)
				{
					Message mensagem = (Message) mensagens.nextElement();
					if (!pendentes.contains(mensagem.getJMSMessageID()))
					{
						return true;
					}
				}
				return false;
			}
			finally
			{
				browser.close();
			}
		}
		catch (JMSException e)
		{
			throw new FalhaComunicacaoException(erro("consultar", e), e);
		}
	}

	@Override
	public void commit() throws EnfileiramentoException
	{
		try
		{
			// A non-transacted session has nothing to commit; the pending ids are cleared either
			// way.
			if (sessao.getTransacted())
			{
				sessao.commit();
			}
			pendentes.clear();
		}
		catch (JMSException e)
		{
			throw new FalhaComunicacaoException(erro("confirmar", e), e);
		}
	}

	@Override
	public void rollback() throws EnfileiramentoException
	{
		try
		{
			if (sessao.getTransacted())
			{
				sessao.rollback();
			}
			else
			{
				// Outside a transaction, recover makes the session redeliver its unacknowledged
				// messages.
				sessao.recover();
			}
			pendentes.clear();
		}
		catch (JMSException e)
		{
			throw new FalhaComunicacaoException(erro("devolver", e), e);
		}
	}

	@Override
	public void fechar()
	{
		JMSUtils.fecharSessao(sessao);
	}

	private String erro(String acao, JMSException e)
	{
		String nome;
		try
		{
			// Falls back to the queue's toString when its name cannot be read, so building the
			// error text never throws.
			nome = fila.getQueueName();
		}
		catch (JMSException e1)
		{
			nome = String.valueOf(fila);
		}
		return "Falha ao " + acao + " mensagens da fila " + nome + ": " + e.getMessage();
	}
}
