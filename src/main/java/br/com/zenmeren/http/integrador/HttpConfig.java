/*
 * Settings that IntegradorHttpMain reads: it binds the server to porta with threadsRest threads,
 * writes each posted document into pastaEntrada and polls pastaSaida for the reply. A null
 * httpConfigV2 means version-1 behaviour: no header check, one write attempt and a wait of
 * timeoutEmSegundo. Instances come only from the nested builder.
 */
package br.com.zenmeren.http.integrador;

import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.HttpConfigV2;

/**
 * Parametros do integrador HTTP local: porta, pastas de entrada e saida do processamento por pasta,
 * threads e tempo de espera da resposta; httpConfigV2 so nos tipos da versao 2.
 */
public class HttpConfig {

	private TipoIntegracaoHttp tipoIntegracao;
	private String pastaEntrada;
	private String pastaSaida;
	private int porta;
	/**
	 * Values below 1 still give a one-thread pool, because iniciar applies Math.max(1,
	 * threadsRest).
	 */
	private int threadsRest;
	private int threadsObservador;
	/**
	 * Used only when httpConfigV2 is null, and turned into milliseconds: 30 becomes a 30000 ms
	 * polling window.
	 */
	private int timeoutEmSegundo;
	private HttpConfigV2 httpConfigV2;

	public TipoIntegracaoHttp getTipoIntegracao() {
		return tipoIntegracao;
	}

	public String getPastaEntrada() {
		return pastaEntrada;
	}

	public String getPastaSaida() {
		return pastaSaida;
	}

	public int getPorta() {
		return porta;
	}

	public int getThreadsRest() {
		return threadsRest;
	}

	public int getThreadsObservador() {
		return threadsObservador;
	}

	public int getTimeoutEmSegundo() {
		return timeoutEmSegundo;
	}

	public HttpConfigV2 getHttpConfigV2() {
		return httpConfigV2;
	}

	public static class HttpConfigBuilder {

		/**
		 * Each setter writes straight into this one instance, and build returns that same
		 * instance. Setter calls made after build still change the built config. Unset fields keep
		 * the Java defaults of null and 0.
		 */
		private final HttpConfig config = new HttpConfig();

		public static HttpConfigBuilder builder() {
			return new HttpConfigBuilder();
		}

		public HttpConfigBuilder tipoIntegracao(TipoIntegracaoHttp tipoIntegracao) {
			config.tipoIntegracao = tipoIntegracao;
			return this;
		}

		public HttpConfigBuilder pastaEntrada(String pastaEntrada) {
			config.pastaEntrada = pastaEntrada;
			return this;
		}

		public HttpConfigBuilder pastaSaida(String pastaSaida) {
			config.pastaSaida = pastaSaida;
			return this;
		}

		public HttpConfigBuilder porta(int porta) {
			config.porta = porta;
			return this;
		}

		public HttpConfigBuilder threadsRest(int threadsRest) {
			config.threadsRest = threadsRest;
			return this;
		}

		public HttpConfigBuilder threadsObservador(int threadsObservador) {
			config.threadsObservador = threadsObservador;
			return this;
		}

		public HttpConfigBuilder timeoutEmSegundo(int timeoutEmSegundo) {
			config.timeoutEmSegundo = timeoutEmSegundo;
			return this;
		}

		public HttpConfigBuilder httpConfigV2(HttpConfigV2 httpConfigV2) {
			config.httpConfigV2 = httpConfigV2;
			return this;
		}

		public HttpConfig build() {
			return config;
		}
	}
}
