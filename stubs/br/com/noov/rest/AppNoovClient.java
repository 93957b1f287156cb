/*
 * Substituto da fabrica de clientes do SDK REST do Noov.
 */
package br.com.noov.rest;

public final class AppNoovClient {

	private AppNoovClient() {
	}

	public static NoovClient getInstance(String apiKey, String apiSecret, String appName, String email, boolean ativo) {
		return new NoovClient(apiKey, apiSecret, appName, email, ativo);
	}
}
