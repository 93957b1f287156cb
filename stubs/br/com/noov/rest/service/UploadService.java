/*
 * Substituto do servico de upload do SDK REST do Noov: posta o arquivo em <base>/upload/<nome> com as credenciais
 * da aplicacao nos cabecalhos; a resposta 2xx e sucesso.
 */
package br.com.noov.rest.service;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import br.com.noov.rest.NoovClient;

public class UploadService {

	private final NoovClient cliente;

	public UploadService(NoovClient cliente) {
		this.cliente = cliente;
	}

	public Resultado upload(byte[] conteudo, String nomeArquivo) throws IOException {
		if (!cliente.isAtivo()) {
			return new Resultado(true, "Integracao Noov inativa");
		}
		HttpURLConnection con = (HttpURLConnection) new URL(cliente.getBaseUrl() + "/upload/"
				+ URLEncoder.encode(nomeArquivo, StandardCharsets.UTF_8.name())).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.setRequestProperty("api-key", cliente.getApiKey());
		con.setRequestProperty("api-secret", cliente.getApiSecret());
		con.setRequestProperty("app-name", cliente.getAppName());
		try (OutputStream out = con.getOutputStream()) {
			out.write(conteudo);
		}
		int status = con.getResponseCode();
		return new Resultado(status < 200 || status >= 300, "HTTP " + status);
	}

	/** Resultado de um upload. */
	public static class Resultado {

		private final boolean falha;
		private final String mensagem;

		public Resultado(boolean falha, String mensagem) {
			this.falha = falha;
			this.mensagem = mensagem;
		}

		public boolean isFalha() {
			return falha;
		}

		public String getMensagem() {
			return mensagem;
		}
	}
}
