package br.com.zenmeren.util.fila;

import javax.jms.Message;

/**
 * Consome mensagens de uma fila. Sem auto commit, a mensagem recebida so sai da fila no commit; no
 * rollback ela volta para a fila.
 */
public interface Consumidor
{
	/**
	 * Espera ate timeoutMs por uma mensagem; devolve null se nao chegou nenhuma.
	 */
	Message consumir(long timeoutMs) throws EnfileiramentoException;

	/**
	 * Se ha na fila alguma mensagem alem das recebidas e ainda nao confirmadas.
	 */
	boolean hasNext() throws EnfileiramentoException;

	/**
	 * Confirms every message received since the last commit or rollback.
	 */
	void commit() throws EnfileiramentoException;

	void rollback() throws EnfileiramentoException;

	/**
	 * Declares no exception. ConsumidorNotificante calls it to drop a consumer after a failure.
	 */
	void fechar();
}
