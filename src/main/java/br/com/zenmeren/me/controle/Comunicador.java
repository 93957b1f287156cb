package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.controle.exception.InvalidResponseCodeException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.CustomHttpClient;
import br.com.zenmeren.util.ProxyUtils;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;
import br.com.zenmeren.util.fila.http.ConstantesFilaHttp;

import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;

/**
 * Classe responsavel por gerenciar a comunicacao com o servidor web.
 */
public class Comunicador {

	/**
	 * Pool size bounds communicators per URL key and in total; a borrow blocks up to MAX_POOL_WAIT
	 * ms (10 s) when the pool is exhausted.
	 */
	private static final int TAMANHO_POOL = 40;
	private static final int MAX_POOL_WAIT = 10000;

	private static final Logger log = Logger.getLogger(Comunicador.class);

	/**
	 * Validador de padrao de URLs (http ou https).
	 */
	private static final String PADRAO_URL = "http(s)?://[a-zA-Z0-9.\\-]+(:[0-9]{1,5})?(/[a-zA-Z0-9\\-_]+)*[/]?";

	/**
	 * Realm de autenticacao HTTP. Utilizado para identificar as credenciais corretas.
	 */
	private static final String REALM = "oobj-nfe";

	/**
	 * Tempo padrao em milissegundos de espera pela conexao e pela resposta do servidor, usado quando nao configurado.
	 */
	private static final int DEFAULT_TIMEOUT_MS = 20000;

	/**
	 * Lista de URLs dos servicos do servidor (exceto porta e dominio).
	 */
	public enum URL_SERVICOS {
		PING("/mom?jha_a=" + ConstantesFilaHttp.ACAO.PING.getValor());

		private final String url;

		private URL_SERVICOS(String url) {
			this.url = url;
		}

		public String getUrl() {
			return this.url;
		}
	}

	private static final MTPConfig mtpconfig = MTPConfig.getInstancePadrao(); // Obtem instancia padrão da configuração
	// do DF-e Client.

	private CustomHttpClient client;
	private String urlBase;
	private int port;

	/**
	 * Pool keyed by base URL, so each distinct URL gets its own communicators built by the factory
	 * below.
	 */
	private static final GenericKeyedObjectPool comunicadorPool = new GenericKeyedObjectPool(new ComunicadorKeyedPoolFactoryAdapter());

	static {
		comunicadorPool.setMaxTotal(Comunicador.TAMANHO_POOL);
		comunicadorPool.setMaxActive(Comunicador.TAMANHO_POOL);
		comunicadorPool.setMaxIdle(Comunicador.TAMANHO_POOL);
		comunicadorPool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_BLOCK);
		comunicadorPool.setMaxWait(MAX_POOL_WAIT);
	}

	static class ComunicadorKeyedPoolFactoryAdapter extends BaseKeyedPoolableObjectFactory {

		public Object makeObject(Object urlBase) {
			return new Comunicador((String) urlBase);
		}

	}

	/**
	 * Callers must hand the instance back through returnComunicador with the same urlBase, or it
	 * stays counted against the pool limit.
	 */
	public static Comunicador borrowComunicador(String urlBase) {
		try {
			return (Comunicador) comunicadorPool.borrowObject(urlBase);
		} catch (Exception e) {
			// Pool failures, including a wait timeout or an invalid URL in the constructor,
			// surface as an unchecked RuntimeException.
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}

	/**
	 * Return failures are only logged; a null communicator is ignored.
	 */
	public static void returnComunicador(String urlBase, Comunicador comunicador) {
		try {
			if (comunicador != null) {
				comunicadorPool.returnObject(urlBase, comunicador);
			}
		} catch (Exception e) {
			// Não há o que recuperar, deixamos o Garbage Collector limpar.
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Construtor do comunicador. Este método configura os detalhes da conexão e do proxy para se comunicar com o servidor web. A porta utilizada para comunicação com o servidor vem definida na URL informada.
	 * @param urlBase
	 *            URL de conexão com o servidor web.
	 */
	private Comunicador(String urlBase) {
		log.debug("Novo comunicador para motor central em: " + urlBase);
		// Validation runs first, so getPort below only sees URLs matching PADRAO_URL.
		setUrlBase(urlBase); // Valida e define a url base
		client = new CustomHttpClient(new MultiThreadedHttpConnectionManager());
		// Precisa setar timeout no socket e na espera de conexão, para que a mesma não fique em um estado
		// de espera eterna.
		int timeout = mtpconfig.getInt(MTP_KEYS.HTTP_TIMEOUT_MS);
		// Zero or negative configured timeout falls back to 20000 ms; without a timeout a dead
		// server would block the pooled instance forever.
		if (timeout <= 0) {
			timeout = DEFAULT_TIMEOUT_MS;
		}
		HttpConnectionManagerParams params = client.getHttpConnectionManager().getParams();
		params.setSoTimeout(timeout);
		params.setConnectionTimeout(timeout);

		// The port is stored because credentials are scoped by port in post.
		port = getPort(urlBase); // Obtem a porta da URL base para recuperar as credenciais de acesso.
		configurarProxy();
	}

	/**
	 * Identifica a porta através da URL informada.
	 * @param urlBase
	 *            URL do servidor.
	 * @return Porta de conexão identificada através da URL informada ou padrão de acordo com o protocolo.
	 */
	private static int getPort(String urlBase) {
		// Remove o protocolo da urlBase
		String restoUrl = urlBase.substring(6);
		if (restoUrl.indexOf(':') >= 0) {
			restoUrl = restoUrl.substring(restoUrl.indexOf(':') + 1);
			int fimPorta = restoUrl.indexOf('/');
			return Integer.parseInt(fimPorta >= 0 ? restoUrl.substring(0, fimPorta) : restoUrl);
		}
		// Without an explicit port: https gives 443, http gives 80.
		if (urlBase.startsWith("https")) {
			return 443;
		} else if (urlBase.startsWith("http:")) {
			return 80;
		}
		throw new IllegalArgumentException("Url invalida, deveria comecar com http ou https: "+urlBase);
	}

	/**
	 * Define a URL base para ser utilizada na comunicação.
	 * @param urlBase
	 *            URL de conexão com o servidor. Deve ser válida e estar no formato http(s)://[dominio|IP]<:porta>;
	 */
	private void setUrlBase(String urlBase) {
		if (!urlBase.matches(PADRAO_URL)) {
			throw new IllegalArgumentException("Url base invalida: " + urlBase);
		}
		this.urlBase = urlBase;
	}

	/**
	 * Envia um GET para "ping.json" na URL base com a finalidade de testar a conectividade com o servidor e o aplicativo.
	 */
	public void ping() throws FalhaComunicacaoException {
		// Appends "ping.json" directly, so urlBase must end with '/' for a proper path.
		GetMethod request = new GetMethod(this.urlBase + "ping.json");
		// Up to 2 retries, not resending requests that were already sent.
		request.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(2, false));
		try {
			int result = client.executeMethod(request);
			if (result != HttpStatus.SC_OK) {
				throw new InvalidResponseCodeException(result);
			}
			// The body is read so the connection can be reused before release.
			request.getResponseBodyAsString();
		} catch (IOException e) {
			throw new FalhaComunicacaoException(e);
		} finally {
			// Without release the pooled connection stays held and later requests wait on the
			// connection manager.
			request.releaseConnection(); // Essencial
		}
	}

	/**
	 * Verifica se o DF-e Client está conectado com a Internet através da URL base do servidor. Deve ser utilizado para garantir que o DF-e Client está "aberto" para as portas de conexão utilizadas para solicitação da nota.
	 * @return true se o servidor respondeu com status 200.
	 */
	public synchronized boolean isConectadoInternet() {
		GetMethod request = new GetMethod(this.urlBase);
		request.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(1, false));
		try {
			int status = client.executeMethod(request);
			return (status == HttpStatus.SC_OK);
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
			return false;
		} finally {
			request.releaseConnection();
		}
	}

	/**
	 * Se configurado, configura o DF-e Client para acessar as conexões com Internet através de Proxy.
	 */
	private void configurarProxy() {
		if (mtpconfig.getBoolean(MTP_KEYS.USAR_PROXY)) {
			ProxyUtils.setProxy(client, mtpconfig.getBoolean(MTP_KEYS.PROXY_REQUER_AUTENTICACAO), mtpconfig.getString(MTP_KEYS.PROXY_USERNAME), mtpconfig.getString(MTP_KEYS.PROXY_PASSWORD),
					mtpconfig.getString(MTP_KEYS.PROXY_HOST), (int) mtpconfig.getLong(MTP_KEYS.PROXY_PORT), mtpconfig.getBoolean(MTP_KEYS.PROXY_NTLM), mtpconfig.getBoolean(MTP_KEYS.PROXY_FORCAR_HEADER));
		}
	}

	/**
	 * Envia o POST com os dados para o servidor e retorna a resposta do servidor.
	 * @param url
	 *            a constante referente ao serviço a ser utilizado.
	 * @param params
	 *            os dados a serem enviados no post.
	 * @return O corpo da resposta enviada pelo servidor.
	 * @throws FalhaComunicacaoException
	 *             Se houve falha de comunicação ou o servidor devolveu resposta vazia.
	 */
	public synchronized String post(URL_SERVICOS url, Map<String, String> params) throws FalhaComunicacaoException {
		// Credentials are reread from configuration on every call, so changes apply without
		// rebuilding the pool.
		client.getState().setCredentials(new AuthScope(null, port, REALM), new UsernamePasswordCredentials(mtpconfig.getString(MTP_KEYS.HTTP_USUARIO), mtpconfig.getString(MTP_KEYS.HTTP_SENHA)));

		// A null service posts to the base URL itself.
		PostMethod post = new PostMethod(this.urlBase + (url == null ? "" : url.getUrl()));
		post.getParams().setContentCharset("utf-8");
		post.setDoAuthentication(true); // Habilita explicitamente a autenticação.

		if (params != null)
			for (Entry<String, String> entry : params.entrySet()) {
				post.setParameter(entry.getKey(), entry.getValue());
			}

		try {
			int result = -1;
			result = client.executeMethod(post);
			if (result == HttpStatus.SC_OK) {
				String response = post.getResponseBodyAsString();
				// A 200 response with a blank body is treated as a communication failure.
				if (StringUtils.isBlank(response)) {
					throw new FalhaComunicacaoException("O servidor devolveu resposta vazia: '" + response + "'");
				}
				return response;
			} else {
				// Any status other than 200 is rejected, including other 2xx codes.
				throw new InvalidResponseCodeException(result);
			}
		} catch (IOException e) {
			throw new FalhaComunicacaoException(e);
		} finally {
			post.releaseConnection();
		}
	}

}
