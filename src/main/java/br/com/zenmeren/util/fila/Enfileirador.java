package br.com.zenmeren.util.fila;

import java.io.Serializable;
import java.util.Map;

import javax.jms.Message;

/**
 * Envia mensagens para uma fila. Um String vira mensagem de texto; qualquer outro objeto (inclusive
 * byte[]) vira mensagem de objeto. As propriedades viram propriedades da mensagem.
 */
public interface Enfileirador
{
	/**
	 * A String becomes a text message; anything else, including byte[], becomes an object message.
	 */
	void enfileirar(Serializable conteudo) throws EnfileiramentoException;

	void enfileirar(Serializable conteudo, Map<String, ? extends Object> propriedades) throws EnfileiramentoException;

	/**
	 * Sends an existing message. ConsumidorNotificante uses this to put a message back at the end
	 * of its queue.
	 */
	void enfileirar(Message mensagem) throws EnfileiramentoException;

	void enfileirar(Message mensagem, Map<String, ? extends Object> propriedades) throws EnfileiramentoException;

	/**
	 * Quantas mensagens a fila tem agora.
	 */
	int contarMensagens() throws EnfileiramentoException;

	String getNomeFila();

	void fechar() throws EnfileiramentoException;
}
