// Stand-in for the AirMenu kiosk service (a partner's server, not had here): a small local HTTP server
// (JDK com.sun.net.httpserver, on this machine only) at <url-api> of the "airmenu" settings, serving the
// ACTIONs the kiosk agent calls (Authenticate, GetNotificationAccess, GetOrders; answers "resposta=<json>"),
// and the push socket it opens (token line, "SUCCESS", then "ApiAction_GetOrders" + NUL for each new order).
// Orders are the ones handed to adicionarPedido, or read from the order folder given on the command line.
// Start: ServidorAirMenu <porta> <user> <password> <key> <enterpriseId> [pasta de pedidos].
package br.com.zenmeren.parceiros.airmenu;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * The constructor binds both ports, but only iniciar starts the HTTP server and the accept thread,
 * so it must run before any request. A client authenticates to get a sessionId, kept for the
 * server's life. It then trades that sessionId, with the enterpriseId, for a token that is good
 * for one socket connection. GetOrders hands back and empties every order queued per station since
 * the last call. adicionarPedido queues an order and pings each connected socket, dropping one
 * whose write fails. Every HTTP answer has status 200; a wrong KEY, a bad session or an unknown
 * ACTION gives "status":"ERROR" in the body.
 */
public class ServidorAirMenu
{
	private static final Logger LOG = Logger.getLogger(ServidorAirMenu.class);

	private final String usuario;
	private final String senha;
	private final String chave;
	private final String enterpriseId;

	private final HttpServer servidor;
	private final ServerSocket servidorSocket;

	private final Set<String> sessoes = ConcurrentHashMap.newKeySet();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final List<Socket> conectados = new CopyOnWriteArrayList<Socket>();
	private final Map<String, JsonArray> pedidosPorEstacao = new HashMap<String, JsonArray>();

	/**
	 * Porta 0 escolhe uma porta livre; o socket de notificacao usa outra porta livre.
	 */
	public ServidorAirMenu(int porta, String usuario, String senha, String chave, String enterpriseId) throws IOException
	{
		this.usuario = usuario;
		this.senha = senha;
		this.chave = chave;
		this.enterpriseId = enterpriseId;
		InetAddress local = InetAddress.getLoopbackAddress();
		servidor = HttpServer.create(new InetSocketAddress(local, porta), 0);
		servidor.createContext("/AirMenuAPI", this::atender);
		servidorSocket = new ServerSocket(0, 50, local);
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		ServidorAirMenu s = new ServidorAirMenu(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
		s.iniciar();
		LOG.info("AirMenu local em " + s.getUrlApi());
		if (args.length > 5)
		{
			s.lerPedidos(new File(args[5]));
		}
	}

	/**
	 * A cada segundo, adiciona os pedidos de cada arquivo .json da pasta, no JSON que o GetOrders serve
	 * ({"orders":{"&lt;estacao&gt;":[pedido, ...]}}), e move o arquivo lido para a subpasta lidos.
	 */
	public void lerPedidos(File pasta) throws IOException, InterruptedException
	{
		File lidos = new File(pasta, "lidos");
		lidos.mkdirs();
		LOG.info("Pedidos lidos da pasta " + pasta.getAbsolutePath());
		while (true)
		{
			File[] arquivos = pasta.listFiles((d, n) -> n.endsWith(".json"));
			Arrays.sort(arquivos);
			for (File arquivo : arquivos)
			{
				try
				{
					JsonObject pedidos = JsonParser.parseString(new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8))
							.getAsJsonObject().getAsJsonObject("orders");
					for (Map.Entry<String, JsonElement> estacao : pedidos.entrySet())
					{
						for (JsonElement pedido : estacao.getValue().getAsJsonArray())
						{
							adicionarPedido(estacao.getKey(), pedido.getAsJsonObject());
						}
					}
				}
				catch (RuntimeException e)
				{
					LOG.warn("Pedidos invalidos em " + arquivo + ": " + e);
					// A file that fails to parse is not moved, so it is read and logged again
					// every second until it is fixed or removed.
					continue;
				}
				Files.move(arquivo.toPath(), new File(lidos, arquivo.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				LOG.info("Pedidos de " + arquivo.getName() + " adicionados");
			}
			Thread.sleep(1000L);
		}
	}

	public void iniciar()
	{
		servidor.start();
		Thread aceitador = new Thread(this::aceitar, "airmenu-socket");
		aceitador.setDaemon(true);
		aceitador.start();
	}

	public void parar()
	{
		servidor.stop(0);
		try
		{
			servidorSocket.close();
			for (Socket s : conectados)
			{
				s.close();
			}
		}
		catch (IOException e)
		{
			LOG.warn(e.getMessage());
		}
	}

	public String getUrlApi()
	{
		return "http://localhost:" + servidor.getAddress().getPort() + "/AirMenuAPI";
	}

	public int getConectados()
	{
		return conectados.size();
	}

	/**
	 * Guarda o pedido (um elemento do pedido, com orderId) da estacao e avisa os sockets conectados.
	 */
	public void adicionarPedido(String estacao, JsonObject pedido) throws IOException
	{
		synchronized (pedidosPorEstacao)
		{
			JsonArray lista = pedidosPorEstacao.get(estacao);
			if (lista == null)
			{
				lista = new JsonArray();
				pedidosPorEstacao.put(estacao, lista);
			}
			lista.add(pedido);
		}
		for (Socket s : conectados)
		{
			try
			{
				OutputStream out = s.getOutputStream();
				out.write("ApiAction_GetOrders\0".getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
			catch (IOException e)
			{
				conectados.remove(s);
			}
		}
	}

	private void atender(HttpExchange troca) throws IOException
	{
		Map<String, String> parametros = new HashMap<String, String>();
		String consulta = troca.getRequestURI().getRawQuery();
		if (consulta != null)
		{
			for (String par : consulta.split("&"))
			{
				int i = par.indexOf('=');
				if (i > 0)
				{
					parametros.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
				}
			}
		}
		JsonObject resposta = new JsonObject();
		String acao = parametros.get("ACTION");
		resposta.addProperty("action", acao);
		JsonObject dados = parametros.get("DATA") == null ? new JsonObject() : JsonParser.parseString(parametros.get("DATA")).getAsJsonObject();
		if (!chave.equals(parametros.get("KEY")))
		{
			resposta.addProperty("status", "ERROR");
		}
		else if ("Authenticate".equals(acao) && usuario.equals(texto(dados, "username")) && senha.equals(texto(dados, "password")))
		{
			String sessao = UUID.randomUUID().toString();
			sessoes.add(sessao);
			resposta.addProperty("sessionId", sessao);
			JsonArray ids = new JsonArray();
			ids.add(enterpriseId);
			resposta.add("enterpriseIds", ids);
			resposta.add("enterpriseNames", ids);
			resposta.addProperty("status", "SUCCESS");
		}
		else if ("GetNotificationAccess".equals(acao) && sessaoValida(dados))
		{
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			resposta.addProperty("host", "http://localhost");
			resposta.addProperty("port", servidorSocket.getLocalPort());
			resposta.addProperty("token", token);
			resposta.addProperty("status", "SUCCESS");
		}
		else if ("GetOrders".equals(acao) && sessaoValida(dados))
		{
			JsonObject pedidos = new JsonObject();
			synchronized (pedidosPorEstacao)
			{
				for (Map.Entry<String, JsonArray> e : pedidosPorEstacao.entrySet())
				{
					pedidos.add(e.getKey(), e.getValue());
				}
				pedidosPorEstacao.clear();
			}
			resposta.add("orders", pedidos);
			resposta.addProperty("status", "SUCCESS");
		}
		else
		{
			resposta.addProperty("status", "ERROR");
		}
		byte[] corpo = ("resposta=" + resposta.toString()).getBytes(StandardCharsets.UTF_8);
		troca.sendResponseHeaders(200, corpo.length);
		try (OutputStream out = troca.getResponseBody())
		{
			out.write(corpo);
		}
	}

	private boolean sessaoValida(JsonObject dados)
	{
		return sessoes.contains(texto(dados, "sessionId")) && enterpriseId.equals(texto(dados, "enterpriseId"));
	}

	private static String texto(JsonObject dados, String nome)
	{
		return dados.has(nome) ? dados.get(nome).getAsString() : null;
	}

	private void aceitar()
	{
		while (!servidorSocket.isClosed())
		{
			try
			{
				Socket s = servidorSocket.accept();
				BufferedReader leitor = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
				String token = leitor.readLine();
				if (token != null && tokens.remove(token))
				{
					s.getOutputStream().write("SUCCESS".getBytes(StandardCharsets.ISO_8859_1));
					s.getOutputStream().flush();
					conectados.add(s);
				}
				else
				{
					s.close();
				}
			}
			catch (IOException e)
			{
				LOG.debug("socket: " + e.getMessage());
			}
		}
	}
}
