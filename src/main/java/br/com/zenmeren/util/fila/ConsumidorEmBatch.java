package br.com.zenmeren.util.fila;

import java.util.List;

import javax.jms.Message;

/**
 * Consome varias mensagens de uma vez; o commit ou rollback vale para todas.
 */
public interface ConsumidorEmBatch
{
	/**
	 * Espera ate timeoutMs pela primeira mensagem e devolve as que houver, ate a quantidade dada.
	 */
	List<Message> consumir(int quantidade, long timeoutMs) throws EnfileiramentoException;

	/**
	 * May confirm fewer messages than asked for, since consumir returns only those that arrived.
	 */
	void commit() throws EnfileiramentoException;

	void rollback() throws EnfileiramentoException;

	void fechar();
}
