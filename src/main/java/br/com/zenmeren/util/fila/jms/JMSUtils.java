package br.com.zenmeren.util.fila.jms;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

public final class JMSUtils
{
	private JMSUtils()
	{
	}

	/**
	 * As propriedades da mensagem, pelo nome.
	 */
	public static Map<String, Object> getProperties(Message mensagem)
	{
		Map<String, Object> propriedades = new HashMap<String, Object>();
		try
		{
			for (Enumeration<?> nomes = mensagem.getPropertyNames(); nomes.hasMoreElements();)
			{
				String nome = (String) nomes.nextElement();
				propriedades.put(nome, mensagem.getObjectProperty(nome));
			}
		}
		catch (JMSException e)
		{
			// Read failures come out unchecked, so callers need not handle JMSException.
			throw new IllegalStateException("Falha ao ler propriedades da mensagem: " + e.getMessage(), e);
		}
		return propriedades;
	}

	/**
	 * Grava as propriedades na mensagem. Numeros, booleanos e textos mantem o tipo; outros valores
	 * vao como texto; valores nulos sao ignorados.
	 */
	public static void setProperties(Message mensagem, Map<String, ? extends Object> propriedades) throws JMSException
	{
		if (propriedades == null)
		{
			return;
		}
		for (Map.Entry<String, ? extends Object> entrada : propriedades.entrySet())
		{
			Object valor = entrada.getValue();
			if (valor == null)
			{
				continue;
			}
			// JMS properties accept only wrapper types and String. Anything else, Character
			// included, is stored as its toString.
			if (valor instanceof Number || valor instanceof Boolean || valor instanceof String)
			{
				mensagem.setObjectProperty(entrada.getKey(), valor);
			}
			else
			{
				mensagem.setStringProperty(entrada.getKey(), valor.toString());
			}
		}
	}

	/**
	 * Seletor que exige cada propriedade com o valor dado; null quando nao ha propriedades.
	 */
	public static String montarSeletor(Map<String, String> propriedades)
	{
		if (propriedades == null || propriedades.isEmpty())
		{
			return null;
		}
		StringBuilder seletor = new StringBuilder();
		for (Map.Entry<String, String> entrada : propriedades.entrySet())
		{
			if (seletor.length() > 0)
			{
				seletor.append(" AND ");
			}
			// Single quotes are doubled inside the literal, so O'Neil becomes 'O''Neil'. Keys go
			// in as written and must be valid selector identifiers. A null value throws
			// NullPointerException. Every value is a string literal, so only string properties can
			// match.
			seletor.append(entrada.getKey()).append(" = '").append(entrada.getValue().replace("'", "''")).append('\'');
		}
		return seletor.toString();
	}

	/**
	 * Cria na sessao uma mensagem com o conteudo: String vira texto, o resto vira objeto.
	 */
	static Message criarMensagem(Session sessao, Serializable conteudo) throws JMSException
	{
		if (conteudo instanceof String)
		{
			return sessao.createTextMessage((String) conteudo);
		}
		return sessao.createObjectMessage(conteudo);
	}

	/**
	 * Copia corpo e propriedades de uma mensagem (inclusive de outra origem) para uma nova da sessao.
	 */
	static Message copiar(Session sessao, Message original) throws JMSException
	{
		Message copia;
		if (original instanceof TextMessage)
		{
			copia = sessao.createTextMessage(((TextMessage) original).getText());
		}
		else if (original instanceof ObjectMessage)
		{
			copia = sessao.createObjectMessage(((ObjectMessage) original).getObject());
		}
		else if (original instanceof BytesMessage)
		{
			BytesMessage bytes = (BytesMessage) original;
			// reset rewinds the body of the original to its start. Its read position is left there
			// afterwards.
			bytes.reset();
			// Bodies longer than Integer.MAX_VALUE bytes do not fit this cast.
			byte[] dados = new byte[(int) bytes.getBodyLength()];
			bytes.readBytes(dados);
			BytesMessage nova = sessao.createBytesMessage();
			nova.writeBytes(dados);
			copia = nova;
		}
		else if (original instanceof MapMessage)
		{
			MapMessage mapa = (MapMessage) original;
			MapMessage nova = sessao.createMapMessage();
			for (Enumeration<?> nomes = mapa.getMapNames(); nomes.hasMoreElements();)
			{
				String nome = (String) nomes.nextElement();
				nova.setObject(nome, mapa.getObject(nome));
			}
			copia = nova;
		}
		else if (original instanceof StreamMessage)
		{
			StreamMessage fluxo = (StreamMessage) original;
			fluxo.reset();
			StreamMessage nova = sessao.createStreamMessage();
			try
			{
				while (true)
				{
					// The loop ends only when MessageEOFException marks the end of the body.
					nova.writeObject(fluxo.readObject());
				}
			}
			catch (MessageEOFException e)
			{
				// fim do corpo
			}
			copia = nova;
		}
		else
		{
			// For any other message type only the properties survive; the body is lost.
			copia = sessao.createMessage();
		}
		// Only properties are copied. Headers such as JMSCorrelationID or JMSType are not.
		setProperties(copia, getProperties(original));
		return copia;
	}

	static void fecharSessao(Session sessao)
	{
		try
		{
			sessao.close();
		}
		catch (JMSException e)
		{
			// a sessao ja esta inutilizavel
		}
	}
}
