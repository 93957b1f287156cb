/*
 * Connects to a remote ordering API over HTTP and over a push socket, and passes the orders it
 * fetches to an order processor. Credentials and the API base come from the "airmenu"
 * configuration or from constructor arguments, and every HTTP call starts from a shared base URI
 * that carries the version and key. The continuous loop authenticates, asks for socket access
 * (host, port, token), optionally pulls pending orders, then opens the socket and blocks reading
 * zero-terminated events. A GetOrders event re-authenticates and notifies the listener. A dropped
 * connection or an error returns control to the loop, which retries.
 */
package br.com.zenmeren.me.totem.airmenu;

import br.com.zenmeren.me.orderprocessor.model.IOrderProcessor;
import br.com.zenmeren.util.Tempo;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.Logger;

/**
 * Implementação da comunicação via socket na versão 1.0 da documentação da AirMenu
 * 
 *
 */
public class AirMenuAgent implements INotificationListener {
	/**
	 * Zero disables the read timeout, so socket reads block until data arrives or the connection
	 * ends.
	 */
	private static final int SOCKET_TIMEOUT = 0;// infinito
	// o tempo para reconectar
	private static final int RECONNECT_DELAY_MILISSECONDS = 1000;
	// endereco da API, trocado pela propriedade url-api da configuracao "airmenu"
	private static final String URL_API = "https://www.airmenu.com/AirMenuAPI";
	
	private static Logger log = Logger.getLogger(AirMenuAgent.class);
	
	private String key;
	private String user;
	private String password;
	private String enterpriseId;
	/**
	 * The second constructor takes no API address, so it keeps this default.
	 */
	private String urlApi = URL_API;

	/**
	 * Wraps the supplied processor, and every batch fetched by newOrder passes through it.
	 */
	private AirMenuOrdersProcessor orderProcessor;

	/**
	 * Le os parametros de conexao da configuracao "airmenu"
	 * 
	 * @param orderProcessor
	 */
	public AirMenuAgent(IOrderProcessor<JsonArray, String> orderProcessor) {
		Config config = ConfigPool.getConfig("airmenu");
		user = config.getProperty("user", true);
		password = config.getProperty("password", true);
		key = config.getProperty("key", true);
		enterpriseId = config.getProperty("enterpriseId", true);
		// Falls back to URL_API when url-api is absent from the configuration.
		urlApi = config.getProperty("url-api", URL_API);
		this.orderProcessor = new AirMenuOrdersProcessor(orderProcessor);
	}

	public AirMenuAgent(String key, String user, String password, String enterpriseId, IOrderProcessor<JsonArray, String> orderProcessor) {
		this.user = user;
		this.password = password;
		this.key = key;
		this.enterpriseId = enterpriseId;
		this.orderProcessor = new AirMenuOrdersProcessor(orderProcessor);
	}

	/**
	 * Each request adds its own ACTION and DATA parameters on top of the VERSION and KEY set here.
	 */
	private URIBuilder getBaseUriBuilder() {
		try {
			return new URIBuilder(urlApi)
				.setParameter("VERSION", "1.0.0")
				.setParameter("KEY", key);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Autentica e começa a ouvir. Caso a conexão caia, tenta autenticar e ouvir
	 * indefinidamente.
	 * @param listener
	 */
	public void authenticateAndListenContinuously(INotificationListener listener){
		// Starts true so the first attempt also fetches orders placed before the socket was open.
		// It is cleared only if authenticateAndListen returns normally.
		boolean checkNewOrders = true;
		while(true){
			try {
				authenticateAndListen(listener, checkNewOrders);
				checkNewOrders=false;
			} catch (SocketTimeoutException e) {
				// SocketTimeoutException is caught before its IOException parent, so this case
				// retries at once without the delay.
				log.info("Timeout atingido sem pedidos. Reabrindo socket.");
			} catch(IOException e){
				// Integer division turns 1000 ms into "1" in the message.
				log.warn("Conexao com socket perdida, reconectando em "+RECONNECT_DELAY_MILISSECONDS/1000+" segundo(s): "+e.getMessage());
				Tempo.esperar(RECONNECT_DELAY_MILISSECONDS);
			} catch(RuntimeException e){
				// Runtime failures such as a rejected handshake, unexpected JSON or a bad URI also
				// retry after the delay, so the loop never exits.
				log.warn("Erro inesperado, tentando novamente em "+RECONNECT_DELAY_MILISSECONDS/1000+" segundo(s): "+e.getMessage(), e);
				Tempo.esperar(RECONNECT_DELAY_MILISSECONDS);
			}
		}
	}

	/**
	 * Autentica e inicia a escuta (deve terminar com erro de exceção)
	 * @param listener
	 * @param checkNewOrders = true para obter pedidos anteriores à conexão 
	 * @throws IOException
	 */
	private void authenticateAndListen(INotificationListener listener, boolean checkNewOrders) throws IOException {
		String sessionId = autenticar();
		log.debug("sessionId obtido");

		JsonObject accesJson = getNotificationAccess(sessionId);
		if (checkNewOrders){
			// Runs after socket access has been obtained but before the socket opens.
			newOrder(sessionId);
		}

		log.debug("token obtido");

		String host = accesJson.get("host").getAsString();
		try {
			host = new URL(host).getHost();
		} catch (MalformedURLException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage());
		}

		this
				.openSocket(host, accesJson.get("port").getAsInt(), accesJson.get("token").getAsString(),
						listener);
	}

	/**
	 * Autentica na AirMenu e retorna o id da sessão
	 * @return
	 * @throws IOException
	 */
	private String autenticar() throws IOException {
		URI uri;
		try {
			uri = this.getBaseUriBuilder().setParameter("ACTION", "Authenticate")
					.setParameter("DATA", "{username:'" + user + "',password:'" + password + "'}")
					.build();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		// Both the connect and the read are limited to 10 seconds, and a timeout here surfaces as
		// an IOException to the retry loop.
		String response = Request.Get(uri).connectTimeout(10000).socketTimeout(10000).execute()
				.returnContent().asString();
		
		JsonParser parser = new JsonParser();
		// The body is split on '=' and the second piece is parsed as JSON, so "result={...}"
		// yields "{...}".
		JsonObject json = parser.parse(response.split("\\=")[1]).getAsJsonObject();
		// If enterpriseIds or enterpriseNames is missing, get returns null and a
		// NullPointerException reaches the retry loop.
		log.debug("enterpriseIds: " + json.get("enterpriseIds").getAsJsonArray().toString());
		log.debug("enterpriseNames: " + json.get("enterpriseNames").getAsJsonArray().toString());
		return json.get("sessionId").getAsString();
	}
	
	/**
	 * Retorna informações para conexão no socket (token, host, port)
	 * @param sessionId
	 * @return
	 * @throws IOException
	 */
	private JsonObject getNotificationAccess(String sessionId) throws IOException {
		URI uri;
		try {
			uri = this.getBaseUriBuilder().setParameter("ACTION", "GetNotificationAccess")
					.setParameter("DATA", "{sessionId:'" + sessionId + "',enterpriseId:'" + enterpriseId + "'}")
					.build();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		String response = Request.Get(uri).connectTimeout(10000).socketTimeout(10000).execute().returnContent().asString();
		JsonParser parser = new JsonParser();
		return parser.parse(response.split("\\=")[1]).getAsJsonObject();	}

	/**
	 * abre o socket e ouve indefinidamente enquanto houver conexão, 
	 * lançando exceção caso contrário
	 * 
	 * @param host
	 * @param port
	 * @param listener
	 * @throws IOException
	 */
	private void openSocket(String host, int port, String token, INotificationListener listener) throws IOException {
		log.debug(MessageFormat.format("opening socket at: {0}:{1}", new Object[] { host, ""+port }));
		Socket socket = null;
		InputStream inputStream = null;
		OutputStream out = null;
		try {
			try {
				socket = new Socket(host, port);
				socket.setSoTimeout(SOCKET_TIMEOUT);
				socket.setKeepAlive(true);

				out = socket.getOutputStream();
				inputStream = socket.getInputStream();
				// The token line must be sent before any events arrive.
				out.write((token + "\r\n").getBytes("iso-8859-1"));
				byte[] result = new byte[7];
				// IOUtils.read fills up to seven bytes or stops at end of stream. Only an exact
				// seven-byte "SUCCESS" reply counts as accepted.
				int total = IOUtils.read(inputStream, result);
				if ("SUCCESS".equals(new String(result, 0, total, "iso-8859-1"))) {
				} else {
					throw new RuntimeException("Erro inesperado");
				}
			} catch (UnknownHostException e) {
				// Failures while connecting or during the handshake become RuntimeException, so
				// the outer loop takes its unexpected-error branch and waits before retrying.
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			// :TODO o que fazer caso alguma mensagem especial seja recebida? Como parar um laço infinito?
			while (true) {
				log.debug("ouvindo no socket");
				StringBuilder sb = new StringBuilder();
				int lido = -1;
				// Bytes are collected up to a zero byte. The first pass skips the append because
				// lido is still -1. For example, bytes 'A','B',0 give "AB", with each byte cast
				// directly to a char.
				do {
					if (lido != -1) {
						sb.append((char) lido);
					}
					lido = inputStream.read();
					if (lido == -1) {
						// End of stream ends this method with an IOException, and the outer loop
						// reconnects after the delay.
						throw new IOException("Conexao com socket encerrada");
					}
				} while (lido != 0);

				if ("ApiAction_GetOrders".equals(sb.toString())) {
					// A fresh session id is obtained for every notification and passed to the
					// listener, which fetches the orders.
					listener.newOrder(autenticar());
				} else {
					log.error("Evento enviado pelo socket nao foi reconhecido: " + sb.toString());
				}
			}
		} finally {
			// closeQuietly ignores nulls and close errors, so a partly opened connection is still
			// released.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(socket);
		}
	}

	/**
	 * Obtem os pedidos
	 * @param sessionId
	 * @return
	 * @throws IOException
	 */
	private JsonObject getOrders(String sessionId) throws IOException {
		URI uri;
		try {
			uri = this.getBaseUriBuilder().setParameter("ACTION", "GetOrders")
					.setParameter("DATA", "{sessionId:'" + sessionId + "',enterpriseId:'" + enterpriseId + "'}")
					.build();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		String response = Request.Get(uri).connectTimeout(10000).socketTimeout(10000).execute()
				.returnContent().asString();
		
		JsonParser parser = new JsonParser();
		return parser.parse(response.split("\\=")[1]).getAsJsonObject();
	}

	@Override
	public void newOrder(String sessionId) {
		try {
			JsonObject orders = this.getOrders(sessionId);
			this.processarOrders(orders);
		} catch (IOException e) {
			// An IOException is only logged here, so a failed fetch does not break the socket loop
			// that triggered it.
			log.error("Erro inesperado, nao poderei obter pedidos no momento: " + e.getMessage());
		}

	}

	private void processarOrders(JsonObject orders) {
		try {
		orderProcessor.processOrders(enterpriseId, orders);
		} catch (RuntimeException e) {
			// Processor errors are logged and swallowed, so one bad batch does not end the
			// listening session.
			log.error(e.getMessage(), e);
		}
	}
}
