/*
 * Contract for one queue mechanism, which FilaFactory builds and caches per mechanism id; callers
 * open consumers, batch consumers and enqueuers from it by queue id.
 */
package br.com.zenmeren.util.fila;

import java.util.Map;

/**
 * Cria enfileiradores e consumidores de um mecanismo de filas.
 */
public interface AbstractFilaFactory
{
	/**
	 * The overloads differ in which of auto commit, acknowledge mode, selector or property map the
	 * caller sets; ConsumidorNotificante uses autoCommit false so it can commit or roll back each
	 * message.
	 */
	Consumidor getConsumidor(String idFila, boolean autoCommit, Map<String, String> messageProperties) throws EnfileiramentoException;

	Consumidor getConsumidor(String idFila, boolean autoCommit, String messageSelector) throws EnfileiramentoException;

	Consumidor getConsumidor(String idFila, boolean autoCommit, int ackmode, String messageSelector) throws EnfileiramentoException;

	Consumidor getConsumidor(String idFila, boolean autoCommit) throws EnfileiramentoException;

	Consumidor getConsumidor(String idFila, Map<String, String> messageProperties) throws EnfileiramentoException;

	Consumidor getConsumidor(String idFila, String messageSelector) throws EnfileiramentoException;

	Consumidor getConsumidor(String idFila) throws EnfileiramentoException;

	Enfileirador getEnfileirador(String idFila, boolean autoCommit) throws EnfileiramentoException;

	Enfileirador getEnfileirador(String idFila) throws EnfileiramentoException;

	boolean ping();

	ConsumidorEmBatch getConsumidorEmBatch(String idFila, int ackmode, String messageSelector) throws EnfileiramentoException;
}
