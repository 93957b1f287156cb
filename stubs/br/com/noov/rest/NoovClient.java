/*
 * Substituto do cliente do SDK REST do Noov (armazenamento de documentos fiscais): credenciais da aplicacao e a
 * base do servico (propriedade de sistema "noov.endereco").
 */
package br.com.noov.rest;

public class NoovClient {

	private final String apiKey;
	private final String apiSecret;
	private final String appName;
	private final String email;
	private final boolean ativo;
	private final String baseUrl = System.getProperty("noov.endereco", "https://api.noov.example");

	NoovClient(String apiKey, String apiSecret, String appName, String email, boolean ativo) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.appName = appName;
		this.email = email;
		this.ativo = ativo;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public String getAppName() {
		return appName;
	}

	public String getEmail() {
		return email;
	}

	public boolean isAtivo() {
		return ativo;
	}

	public String getBaseUrl() {
		return baseUrl;
	}
}
