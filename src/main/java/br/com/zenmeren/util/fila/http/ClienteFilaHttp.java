/*
 * Talks to an HTTP queue server. Each operation (enqueue, consume, confirm or return, count, ping)
 * is sent as one form-encoded POST whose action parameter names it, to the URL from the provider's
 * current config, and the response body comes back as text. Text and object JMS messages are
 * turned into JSON with type, content and properties before sending, and rebuilt as ActiveMQ
 * messages after consuming. Object content travels as Base64 Java serialization and is read back
 * through a class filter. Consumed messages are keyed by the id that confirmar later sends back to
 * confirm or return them.
 */
package br.com.zenmeren.util.fila.http;

import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;
import br.com.zenmeren.util.fila.FalhaPermissaoFilaException;
import br.com.zenmeren.util.fila.http.exception.EnfileiramentoHttpException;
import br.com.zenmeren.util.fila.http.exception.InvalidResponseCodeException;
import br.com.zenmeren.util.fila.jms.JMSUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Faz as chamadas do protocolo descrito em {@link ConstantesFilaHttp} e converte as mensagens entre
 * JSON e javax.jms.Message.
 */
public class ClienteFilaHttp
{
	private static final Logger LOG = Logger.getLogger(ClienteFilaHttp.class);

	/**
	 * Daemon thread shared by every instance and used only for forced aborts, so it never keeps
	 * the JVM running.
	 */
	private static final Timer TIMER_TIMEOUT = new Timer("ClienteFilaHttp-timeout", true);

	/** So o que os produtores do programa poem nas mensagens de objeto (byte[], String). */
	private static final ObjectInputFilter FILTRO_OBJETOS = ObjectInputFilter.Config.createFilter("java.lang.String;!*");

	/**
	 * Read again on each call, so config changes take effect without rebuilding this client.
	 */
	private final FilaHttpConnectionConfigProvider provider;

	private final ObjectMapper mapper = new ObjectMapper();

	public ClienteFilaHttp(FilaHttpConnectionConfigProvider provider)
	{
		this.provider = provider;
	}

	/**
	 * Envia a mensagem com suas propriedades e mais as dadas (que podem ser null).
	 */
	public void enfileirar(String fila, Message mensagem, Map<String, ? extends Object> propriedades) throws EnfileiramentoException
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(ConstantesFilaHttp.PARAM_FILA, fila);
		params.put(ConstantesFilaHttp.PARAM_MENSAGEM, paraJson(mensagem, propriedades));
		// No extra wait, so the socket timeout is just the configured one.
		chamar(ConstantesFilaHttp.ACAO.ENFILEIRAR, fila, params, 0L);
	}

	/**
	 * As mensagens entregues (ate a quantidade), com o id que confirma ou devolve cada uma.
	 */
	public Map<String, Message> consumir(String fila, String seletor, int quantidade, long timeoutMs) throws EnfileiramentoException
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(ConstantesFilaHttp.PARAM_FILA, fila);
		// A null selector leaves the parameter out entirely.
		if (seletor != null)
		{
			params.put(ConstantesFilaHttp.PARAM_SELETOR, seletor);
		}
		params.put(ConstantesFilaHttp.PARAM_QUANTIDADE, String.valueOf(quantidade));
		params.put(ConstantesFilaHttp.PARAM_TIMEOUT, String.valueOf(timeoutMs));
		// timeoutMs is also the extra wait, so the socket timeout grows by however long the server
		// may hold the request.
		String resposta = chamar(ConstantesFilaHttp.ACAO.CONSUMIR, fila, params, timeoutMs);
		// Keeps the server's order; since the key is String.valueOf(id), a missing id becomes
		// "null", and a repeated id keeps only the last message.
		Map<String, Message> mensagens = new LinkedHashMap<String, Message>();
		try
		{
			List<Map<String, Object>> lista = mapper.readValue(resposta, new TypeReference<List<Map<String, Object>>>()
			{
			});
			for (Map<String, Object> json : lista)
			{
				mensagens.put(String.valueOf(json.get("id")), deJson(json));
			}
		}
		catch (IOException | JMSException | ClassNotFoundException e)
		{
			throw new EnfileiramentoException("Resposta invalida do servidor de filas para " + fila + ": " + e.getMessage(), e);
		}
		return mensagens;
	}

	public void confirmar(String fila, List<String> ids, boolean confirmar) throws EnfileiramentoException
	{
		// An empty list sends no request at all.
		if (ids.isEmpty())
		{
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(ConstantesFilaHttp.PARAM_FILA, fila);
		// For example ids ["7", "9"] are sent as "7,9".
		params.put(ConstantesFilaHttp.PARAM_IDS, String.join(",", ids));
		chamar(confirmar ? ConstantesFilaHttp.ACAO.CONFIRMAR : ConstantesFilaHttp.ACAO.DEVOLVER, fila, params, 0L);
	}

	public int contar(String fila) throws EnfileiramentoException
	{
		Map<String, String> params = new HashMap<String, String>();
		params.put(ConstantesFilaHttp.PARAM_FILA, fila);
		String resposta = chamar(ConstantesFilaHttp.ACAO.CONTAR, fila, params, 0L);
		try
		{
			// Trimmed first, so a body such as "5\n" gives 5.
			return Integer.parseInt(resposta.trim());
		}
		catch (NumberFormatException e)
		{
			throw new EnfileiramentoException("Resposta invalida do servidor de filas ao contar " + fila + ": " + resposta, e);
		}
	}

	public boolean ping()
	{
		try
		{
			// With a null queue the error can never become an InvalidResponseCodeException, and
			// any EnfileiramentoException is turned into false.
			chamar(ConstantesFilaHttp.ACAO.PING, null, new HashMap<String, String>(), 0L);
			return true;
		}
		catch (EnfileiramentoException e)
		{
			LOG.debug("Servidor de filas nao responde: " + e.getMessage());
			return false;
		}
	}

	private String chamar(ConstantesFilaHttp.ACAO acao, String fila, Map<String, String> params, long esperaServidorMs)
			throws EnfileiramentoException
	{
		EnfileiradorConnectionConfig config = provider.getConfig();
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair(ConstantesFilaHttp.PARAM_ACAO, acao.getValor()));
		for (Map.Entry<String, String> param : params.entrySet())
		{
			form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		HttpPost post = new HttpPost(config.getUrl());
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		// For example a timeout of 20000 plus a wait of 30000 gives a socket timeout of 50000 ms.
		int timeout = (int) (config.getTimeout() + esperaServidorMs);
		post.setConfig(RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout((int) config.getConnectTimeout())
				.setConnectionRequestTimeout((int) config.getConnectionRequestTimeout()).build());
		if (config.isConexaoAutenticada())
		{
			post.setHeader("Authorization", basic(config.getUsuario(), config.getSenha()));
		}
		TimerTask abortar = null;
		// The socket timeout only limits gaps between reads; the timer aborts the whole request
		// once that many milliseconds pass from scheduling, connect time included.
		if (config.isForcarTimeout() && timeout > 0)
		{
			abortar = new TimerTask()
			{
				@Override
				public void run()
				{
					post.abort();
				}
			};
			TIMER_TIMEOUT.schedule(abortar, timeout);
		}
		// A new client for each call, closed together with the response, so no connections are
		// reused between calls.
		try (CloseableHttpClient cliente = criarCliente(config); CloseableHttpResponse resposta = cliente.execute(post))
		{
			int codigo = resposta.getStatusLine().getStatusCode();
			// The body is read before the status is checked so error messages can include it.
			String corpo = resposta.getEntity() == null ? "" : EntityUtils.toString(resposta.getEntity(), StandardCharsets.UTF_8);
			if (codigo == HttpStatus.SC_OK)
			{
				return corpo;
			}
			String erro = String.format("Servidor de filas respondeu %d a %s na fila %s: %s", codigo, acao, fila, corpo);
			// 401 and 403 always become a permission failure, even for queues listed in
			// permiteExcecao.
			if (codigo == HttpStatus.SC_UNAUTHORIZED || codigo == HttpStatus.SC_FORBIDDEN)
			{
				throw new FalhaPermissaoFilaException(erro);
			}
			// Only queues named in the config get the exception that carries the status code.
			if (fila != null && permiteExcecao(config, fila))
			{
				throw new InvalidResponseCodeException(codigo, erro);
			}
			throw new EnfileiramentoHttpException(erro);
		}
		catch (IOException e)
		{
			// A request aborted by the timer also ends up here as an IOException.
			throw new FalhaComunicacaoException("Falha de comunicacao com o servidor de filas (" + config.getUrl() + "): " + e.getMessage(), e);
		}
		finally
		{
			if (abortar != null)
			{
				// Cancelled in every case, so a finished request is never aborted late and no
				// tasks pile up on the shared timer.
				abortar.cancel();
			}
		}
	}

	private static boolean permiteExcecao(EnfileiradorConnectionConfig config, String fila)
	{
		String filas = config.getFilasPermitemExceptionQuandoDiferenteOk();
		// For example "filaA; filaB,filaC" splits into filaA, filaB and filaC, and the match is
		// exact and case-sensitive.
		return filas != null && Arrays.asList(filas.trim().split("\\s*[,;]\\s*")).contains(fila);
	}

	private static CloseableHttpClient criarCliente(EnfileiradorConnectionConfig config)
	{
		HttpClientBuilder builder = HttpClientBuilder.create();
		if (config.isUsarProxy())
		{
			HttpHost proxy = new HttpHost(config.getProxyHost(), config.getProxyPort());
			builder.setProxy(proxy);
			if (config.isProxyAutenticado())
			{
				BasicCredentialsProvider credenciais = new BasicCredentialsProvider();
				// For NTLM, NTCredentials is given null workstation and domain.
				credenciais.setCredentials(new AuthScope(proxy), config.isProxyNtlm()
						? new NTCredentials(config.getProxyUser(), config.getProxyPass(), null, null)
						: new UsernamePasswordCredentials(config.getProxyUser(), config.getProxyPass()));
				builder.setDefaultCredentialsProvider(credenciais);
				// Sends the proxy credentials up front as a default header on every request from
				// this client.
				if (config.isForcarHeader())
				{
					builder.setDefaultHeaders(Arrays.asList(new org.apache.http.message.BasicHeader("Proxy-Authorization",
							basic(config.getProxyUser(), config.getProxyPass()))));
				}
			}
		}
		return builder.build();
	}

	private static String basic(String usuario, String senha)
	{
		// A null user or password counts as empty, e.g. user "u" with a null password encodes
		// "u:".
		String credencial = (usuario == null ? "" : usuario) + ":" + (senha == null ? "" : senha);
		return "Basic " + Base64.getEncoder().encodeToString(credencial.getBytes(StandardCharsets.UTF_8));
	}

	private String paraJson(Message mensagem, Map<String, ? extends Object> propriedades) throws EnfileiramentoException
	{
		try
		{
			Map<String, Object> json = new LinkedHashMap<String, Object>();
			if (mensagem instanceof TextMessage)
			{
				json.put("tipo", ConstantesFilaHttp.TIPO_TEXTO);
				json.put("conteudo", ((TextMessage) mensagem).getText());
			}
			else if (mensagem instanceof ObjectMessage)
			{
				json.put("tipo", ConstantesFilaHttp.TIPO_OBJETO);
				json.put("conteudo", serializar(((ObjectMessage) mensagem).getObject()));
			}
			else
			{
				throw new EnfileiramentoException("Tipo de mensagem nao suportado pelas filas HTTP: " + mensagem.getClass().getName());
			}
			// The message's own properties come first, and the given map overrides any with the
			// same name.
			Map<String, Object> todas = JMSUtils.getProperties(mensagem);
			if (propriedades != null)
			{
				todas.putAll(propriedades);
			}
			json.put("propriedades", todas);
			return mapper.writeValueAsString(json);
		}
		catch (JMSException | IOException e)
		{
			throw new EnfileiramentoException("Falha ao montar a mensagem: " + e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Message deJson(Map<String, Object> json) throws JMSException, IOException, ClassNotFoundException
	{
		ActiveMQMessage mensagem;
		String conteudo = (String) json.get("conteudo");
		// Any other tipo, including a missing one, is rebuilt as a text message.
		if (ConstantesFilaHttp.TIPO_OBJETO.equals(json.get("tipo")))
		{
			ActiveMQObjectMessage objeto = new ActiveMQObjectMessage();
			objeto.setObject(desserializar(conteudo));
			mensagem = objeto;
		}
		else
		{
			ActiveMQTextMessage texto = new ActiveMQTextMessage();
			texto.setText(conteudo);
			mensagem = texto;
		}
		Object propriedades = json.get("propriedades");
		// A properties value that is not a map is ignored.
		if (propriedades instanceof Map)
		{
			JMSUtils.setProperties(mensagem, (Map<String, Object>) propriedades);
		}
		return mensagem;
	}

	/**
	 * Um objeto Java serializado, em Base64.
	 */
	public static String serializar(Serializable objeto) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(objeto);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	/**
	 * Desserializa so o que o FILTRO_OBJETOS admite; outra classe da InvalidClassException.
	 */
	public static Serializable desserializar(String base64) throws IOException, ClassNotFoundException
	{
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64))))
		{
			// The filter is set before readObject, so a class it rejects fails with
			// InvalidClassException.
			in.setObjectInputFilter(FILTRO_OBJETOS);
			return (Serializable) in.readObject();
		}
	}
}
