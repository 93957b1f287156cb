/*
 * Substituto do cliente do servico ECanhoto (canhoto digital): posta o XML do DF-e ou do evento em <base>/dfe ou
 * <base>/evento com o token de integracao no cabecalho "itoken". A base e a URL personalizada da configuracao ou,
 * sem ela, a da propriedade de sistema "ecanhoto.endereco".
 */
package br.com.zenmeren.canhoto.digital.integration.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import br.com.zenmeren.canhoto.digital.dto.dfe.RetornoSubmitDireto;

public class ECanhotoDocumentoRemote {

	private String token;
	private String baseUrl;

	public void initializeUrlFixa(String token) {
		initializeUrlConfiguravel(token, System.getProperty("ecanhoto.endereco", "https://ecanhoto.example/api"));
	}

	public void initializeUrlConfiguravel(String token, String baseUrl) {
		this.token = token;
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
	}

	public RetornoSubmitDireto enviarDfe(String xml) throws IOException {
		return postar(baseUrl + "/dfe", xml);
	}

	public RetornoSubmitDireto enviarEventoDfe(String xml) throws IOException {
		return postar(baseUrl + "/evento", xml);
	}

	private RetornoSubmitDireto postar(String endereco, String xml) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(endereco).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
		if (token != null) {
			con.setRequestProperty("itoken", token);
		}
		try (OutputStream out = con.getOutputStream()) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
		ByteArrayOutputStream corpo = new ByteArrayOutputStream();
		if (in != null) {
			in.transferTo(corpo);
			in.close();
		}
		return new RetornoSubmitDireto(status, corpo.toString(StandardCharsets.UTF_8.name()));
	}
}
