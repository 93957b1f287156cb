/*
 * Groups messages from one ConsumidorJms into batches; commit, rollback and fechar pass straight
 * to it.
 */
package br.com.zenmeren.util.fila.jms;

import br.com.zenmeren.util.fila.ConsumidorEmBatch;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;

/**
 * Lotes de mensagens de uma fila do broker local, numa sessao transacionada.
 */
public class ConsumidorEmBatchJms implements ConsumidorEmBatch
{
	private final ConsumidorJms consumidor;

	ConsumidorEmBatchJms(ConsumidorJms consumidor)
	{
		this.consumidor = consumidor;
	}

	@Override
	public List<Message> consumir(int quantidade, long timeoutMs) throws EnfileiramentoException
	{
		List<Message> mensagens = new ArrayList<Message>();
		Message mensagem = consumidor.consumir(timeoutMs);
		while (mensagem != null)
		{
			mensagens.add(mensagem);
			// Only the first receive waits timeoutMs; the rest pass 0, which ConsumidorJms turns
			// into receiveNoWait. With quantidade 50 and 3 messages ready, the batch ends with 3
			// at the first empty poll; a quantidade of 1 or less still returns the first message.
			mensagem = mensagens.size() < quantidade ? consumidor.consumir(0) : null;
		}
		return mensagens;
	}

	@Override
	public void commit() throws EnfileiramentoException
	{
		consumidor.commit();
	}

	@Override
	public void rollback() throws EnfileiramentoException
	{
		consumidor.rollback();
	}

	@Override
	public void fechar()
	{
		consumidor.fechar();
	}
}
