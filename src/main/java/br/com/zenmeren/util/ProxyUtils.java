package br.com.zenmeren.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Configuracao de proxy no HttpClient.
 */
public class ProxyUtils {

	private ProxyUtils() {
	}

	/**
	 * Faz o cliente sair pelo proxy.
	 *
	 * @param usuario no NTLM pode vir como DOMINIO\\usuario
	 * @param forcarHeader manda a autenticacao basica em toda requisicao, sem esperar o proxy pedir
	 */
	public static void setProxy(CustomHttpClient client, boolean requerAutenticacao, String usuario, String senha,
			String host, int porta, boolean ntlm, boolean forcarHeader) {
		client.getHostConfiguration().setProxy(host, porta);
		// The proxy host is set even without authentication; only the credentials are skipped.
		if (!requerAutenticacao) {
			return;
		}
		Credentials credenciais;
		if (ntlm) {
			String dominio = "";
			String nome = usuario;
			int barra = usuario == null ? -1 : usuario.indexOf('\\');
			// A backslash at index 0 is not taken as a domain separator, so the whole text is the
			// user name.
			if (barra > 0) {
				dominio = usuario.substring(0, barra);
				nome = usuario.substring(barra + 1);
			}
			credenciais = new NTCredentials(nome, senha, getNomeMaquina(), dominio);
		} else {
			credenciais = new UsernamePasswordCredentials(usuario, senha);
			if (forcarHeader) {
				// Characters outside Latin-1 become '?' in these bytes.
				String basico = java.util.Base64.getEncoder()
						.encodeToString((usuario + ":" + senha).getBytes(StandardCharsets.ISO_8859_1));
				// Sent on every request, so the proxy does not need to answer 407 first.
				client.setProxyAuthorization("Basic " + basico);
			}
		}
		client.getState().setProxyCredentials(AuthScope.ANY, credenciais);
	}

	private static String getNomeMaquina() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// NTLM only needs a workstation name, and this fallback keeps authentication going.
			return "localhost";
		}
	}
}
