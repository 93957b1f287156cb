package br.com.zenmeren.util.fila;

import br.com.zenmeren.util.fila.exception.ReenfileirarException;

import javax.jms.Message;

/**
 * Recebe as mensagens de um {@link ConsumidorNotificante}. true confirma a mensagem (sai da fila),
 * false a devolve para a fila; {@link ReenfileirarException} a coloca de novo no final da fila.
 */
public interface ConsumidorListener
{
	/**
	 * A RuntimeException thrown here counts as false: the message is logged, rolled back and
	 * retried after a pause.
	 */
	boolean novaMensagem(String fila, Message mensagem) throws ReenfileirarException;
}
