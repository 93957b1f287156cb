/*
 * Version-2 settings that IntegradorHttpMain uses instead of the V1 timeout: a required request
 * header, how many times to try writing the document, and how long to poll for the reply.
 */
package br.com.zenmeren.http.integrador.v2;

/**
 * Parametros da versao 2 do integrador HTTP: cabecalho exigido nas requisicoes (vazio: nenhum),
 * tentativas de gravar o documento na pasta de entrada e de ler a resposta na pasta de saida.
 */
public class HttpConfigV2 {

	/**
	 * Null or empty turns the header check off. Otherwise a request whose first value for this
	 * header differs from authHeaderValue gets 401.
	 */
	private String authHeader;
	private String authHeaderValue;
	/**
	 * Number of attempts entregar makes at writing the file; zero or negative still gives one
	 * attempt.
	 */
	private int maximoTentativasEnvio;
	/**
	 * Multiplied by intervaloEntreTentativasMs, this gives the polling window after tempoEsperaMs:
	 * 10 attempts of 500 ms poll for 5000 ms. The folder is still checked every 200 ms.
	 */
	private int maximoTentativasResposta;
	/**
	 * Sleep before the first look at the output folder; negative values count as zero.
	 */
	private long tempoEsperaMs;
	private long intervaloEntreTentativasMs;

	public String getAuthHeader() {
		return authHeader;
	}

	public String getAuthHeaderValue() {
		return authHeaderValue;
	}

	public int getMaximoTentativasEnvio() {
		return maximoTentativasEnvio;
	}

	public int getMaximoTentativasResposta() {
		return maximoTentativasResposta;
	}

	public long getTempoEsperaMs() {
		return tempoEsperaMs;
	}

	public long getIntervaloEntreTentativasMs() {
		return intervaloEntreTentativasMs;
	}

	public static class HttpConfigV2Builder {

		private final HttpConfigV2 config = new HttpConfigV2();

		public static HttpConfigV2Builder builder() {
			return new HttpConfigV2Builder();
		}

		public HttpConfigV2Builder authHeader(String authHeader) {
			config.authHeader = authHeader;
			return this;
		}

		public HttpConfigV2Builder authHeaderValue(String authHeaderValue) {
			config.authHeaderValue = authHeaderValue;
			return this;
		}

		public HttpConfigV2Builder maximoTentativasEnvio(int maximoTentativasEnvio) {
			config.maximoTentativasEnvio = maximoTentativasEnvio;
			return this;
		}

		public HttpConfigV2Builder maximoTentativasResposta(int maximoTentativasResposta) {
			config.maximoTentativasResposta = maximoTentativasResposta;
			return this;
		}

		public HttpConfigV2Builder tempoEsperaMs(long tempoEsperaMs) {
			config.tempoEsperaMs = tempoEsperaMs;
			return this;
		}

		public HttpConfigV2Builder intervaloEntreTentativasMs(long intervaloEntreTentativasMs) {
			config.intervaloEntreTentativasMs = intervaloEntreTentativasMs;
			return this;
		}

		public HttpConfigV2 build() {
			return config;
		}
	}
}
