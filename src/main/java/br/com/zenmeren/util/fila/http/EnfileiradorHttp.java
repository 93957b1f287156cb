/*
 * Adapts the Enfileirador interface to the HTTP queue client: each send, count and name query goes
 * to one queue name through the shared ClienteFilaHttp, and no connection is held, so fechar has
 * nothing to release.
 */
package br.com.zenmeren.util.fila.http;

import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.Enfileirador;

import java.io.Serializable;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * Envia mensagens para uma fila do servidor de filas HTTP.
 */
public class EnfileiradorHttp implements Enfileirador
{
	private final ClienteFilaHttp cliente;

	private final String nomeFila;

	/**
	 * Package-private: instances come from FilaHttpFactory, which passes the same client to all of
	 * them.
	 */
	EnfileiradorHttp(ClienteFilaHttp cliente, String nomeFila)
	{
		this.cliente = cliente;
		this.nomeFila = nomeFila;
	}

	@Override
	public void enfileirar(Serializable conteudo) throws EnfileiramentoException
	{
		enfileirar(conteudo, null);
	}

	@Override
	public void enfileirar(Serializable conteudo, Map<String, ? extends Object> propriedades) throws EnfileiramentoException
	{
		try
		{
			ActiveMQMessage mensagem;
			// A String becomes a text message; any other Serializable, null included, becomes an
			// object message.
			if (conteudo instanceof String)
			{
				ActiveMQTextMessage texto = new ActiveMQTextMessage();
				texto.setText((String) conteudo);
				mensagem = texto;
			}
			else
			{
				ActiveMQObjectMessage objeto = new ActiveMQObjectMessage();
				objeto.setObject(conteudo);
				mensagem = objeto;
			}
			cliente.enfileirar(nomeFila, mensagem, propriedades);
		}
		catch (JMSException e)
		{
			// Only building the message can raise JMSException here; client failures already come
			// out of cliente.enfileirar as EnfileiramentoException.
			throw new EnfileiramentoException("Falha ao montar a mensagem para a fila " + nomeFila + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void enfileirar(Message mensagem) throws EnfileiramentoException
	{
		cliente.enfileirar(nomeFila, mensagem, null);
	}

	@Override
	public void enfileirar(Message mensagem, Map<String, ? extends Object> propriedades) throws EnfileiramentoException
	{
		cliente.enfileirar(nomeFila, mensagem, propriedades);
	}

	@Override
	public int contarMensagens() throws EnfileiramentoException
	{
		return cliente.contar(nomeFila);
	}

	@Override
	public String getNomeFila()
	{
		return nomeFila;
	}

	@Override
	public void fechar()
	{
		// cada envio e uma chamada HTTP; nao ha conexao aberta
	}
}
