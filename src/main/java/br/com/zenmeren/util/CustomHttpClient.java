package br.com.zenmeren.util;

import java.io.IOException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;

/**
 * HttpClient que pode mandar o cabecalho de autenticacao do proxy em toda requisicao, para proxies que nao pedem a
 * autenticacao (ver {@link ProxyUtils}).
 */
public class CustomHttpClient extends HttpClient {

	private static final String PROXY_AUTHORIZATION = "Proxy-Authorization";

	private String proxyAuthorization;

	public CustomHttpClient() {
		super();
	}

	public CustomHttpClient(HttpConnectionManager gerenciador) {
		super(gerenciador);
	}

	/** Valor do cabecalho Proxy-Authorization mandado em toda requisicao; null para nao mandar. */
	public void setProxyAuthorization(String proxyAuthorization) {
		this.proxyAuthorization = proxyAuthorization;
	}

	@Override
	public int executeMethod(HostConfiguration hostconfig, HttpMethod method, HttpState state) throws IOException,
			HttpException {
		// A header the method already carries is left unchanged. Sending it up front means the
		// proxy does not have to ask with a 407 first.
		if (proxyAuthorization != null && method.getRequestHeader(PROXY_AUTHORIZATION) == null) {
			method.setRequestHeader(PROXY_AUTHORIZATION, proxyAuthorization);
		}
		return super.executeMethod(hostconfig, method, state);
	}
}
