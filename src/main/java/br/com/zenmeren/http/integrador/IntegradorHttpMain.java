package br.com.zenmeren.http.integrador;

import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.HttpConfigV2;
import br.com.zenmeren.me.retorno.RetornoUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Integrador HTTP local: recebe do ERP cada documento no corpo de um POST, na porta configurada,
 * grava-o na pasta de entrada com o nome que o conversor do seu tipo reconhece (PADRAO: o JSON do
 * TXT simplificado, simplhttp-N.txt; SOVOS: o JSON Sovos, nfce-json-sovos-pos/canc/inut-N.txt) e
 * responde com o arquivo de retorno que o processamento deixa na pasta de saida para esse nome
 * (202 e o nome, se o retorno nao chega no tempo de espera).
 */
public class IntegradorHttpMain {

	private static final Logger LOG = Logger.getLogger(IntegradorHttpMain.class);

	private static final IntegradorHttpMain INSTANCE = new IntegradorHttpMain();
	// comeca no relogio, para que um nome nunca repita o de um retorno de outra execucao
	private static final AtomicLong SEQUENCIA = new AtomicLong(System.currentTimeMillis());
	private static final long INTERVALO_LEITURA_SAIDA_MS = 200;

	private HttpServer servidor;

	public static IntegradorHttpMain getInstance() {
		return INSTANCE;
	}

	public synchronized void iniciar(HttpConfig config) {
		// A second call is ignored even with a different config; parar must run first for a new
		// one to apply.
		if (servidor != null) {
			LOG.warn("Integrador HTTP ja iniciado na porta " + servidor.getAddress().getPort());
			return;
		}
		try {
			// Backlog 0 leaves the queue length to the system default.
			servidor = HttpServer.create(new InetSocketAddress(config.getPorta()), 0);
		} catch (IOException e) {
			LOG.error("Nao foi possivel iniciar o integrador HTTP na porta " + config.getPorta() + ": " + e.getMessage(), e);
			return;
		}
		servidor.setExecutor(Executors.newFixedThreadPool(Math.max(1, config.getThreadsRest())));
		// Every path is served, and this config stays fixed until parar and iniciar run again.
		servidor.createContext("/", exchange -> atender(exchange, config));
		servidor.start();
		LOG.info("Integrador HTTP " + config.getTipoIntegracao() + " ouvindo na porta " + servidor.getAddress().getPort());
	}

	public synchronized void parar() {
		if (servidor != null) {
			servidor.stop(0);
			servidor = null;
		}
	}

	private void atender(HttpExchange exchange, HttpConfig config) throws IOException {
		try {
			if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
				responder(exchange, HttpURLConnection.HTTP_BAD_METHOD, "Use POST com o documento no corpo.");
				return;
			}
			HttpConfigV2 v2 = config.getHttpConfigV2();
			// The check runs only when a header name is configured. A request without the header
			// yields null, which never equals the expected text, so it gets 401.
			if (v2 != null && v2.getAuthHeader() != null && !v2.getAuthHeader().isEmpty()
					&& !String.valueOf(v2.getAuthHeaderValue()).equals(exchange.getRequestHeaders().getFirst(v2.getAuthHeader()))) {
				responder(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "Cabecalho " + v2.getAuthHeader() + " invalido.");
				return;
			}
			byte[] corpo = exchange.getRequestBody().readAllBytes();
			if (corpo.length == 0) {
				responder(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "Documento vazio.");
				return;
			}
			String nome = entregar(corpo, new File(config.getPastaEntrada()), prefixo(config.getTipoIntegracao(), corpo), v2 == null ? 1 : v2.getMaximoTentativasEnvio());
			String retorno;
			if (v2 == null) {
				// Example: timeoutEmSegundo 30 gives 30000 ms with no initial wait, and the 1000L
				// keeps the product in long.
				retorno = aguardarRetorno(new File(config.getPastaSaida()), nome, 0, config.getTimeoutEmSegundo() * 1000L);
			} else {
				// Example: 10 attempts of 500 ms give 5000 ms of polling after tempoEsperaMs,
				// while the polling step itself stays at 200 ms.
				retorno = aguardarRetorno(new File(config.getPastaSaida()), nome, v2.getTempoEsperaMs(),
						(long) v2.getMaximoTentativasResposta() * v2.getIntervaloEntreTentativasMs());
			}
			if (retorno == null) {
				// Answering 202 with the file name lets the caller look for the reply later.
				responder(exchange, HttpURLConnection.HTTP_ACCEPTED, nome);
			} else {
				responder(exchange, HttpURLConnection.HTTP_OK, retorno);
			}
		} catch (Exception e) {
			LOG.error("Falha no integrador HTTP: " + e.getMessage(), e);
			responder(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, String.valueOf(e.getMessage()));
		}
	}

	/** O inicio do nome que o conversor do documento reconhece. */
	private static String prefixo(TipoIntegracaoHttp tipo, byte[] corpo) {
		if (tipo != TipoIntegracaoHttp.SOVOS) {
			return "simplhttp";
		}
		String json = new String(corpo, StandardCharsets.UTF_8);
		// The cancel key is tested first, so a body with both keys counts as canc. This is a plain
		// substring search, so the key text anywhere in the body matches.
		return "nfce-json-sovos-" + (json.contains("\"invoice_access_key\"") ? "canc" : json.contains("\"initial_number\"") ? "inut" : "pos");
	}

	private static void responder(HttpExchange exchange, int status, String texto) throws IOException {
		byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		// An empty reply gives length 0, which HttpExchange treats as a chunked body; closing the
		// stream ends it.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/**
	 * Grava o documento na pasta de entrada com o nome prefixo-N.txt (primeiro fora dela, na pasta acima
	 * se gravavel, no mesmo disco, depois movido, para que o leitor da pasta nunca veja o arquivo pela
	 * metade) e devolve esse nome, sem extensao.
	 */
	public static String entregar(byte[] documento, File pastaEntrada, String prefixo, int tentativas) throws IOException {
		// The name is drawn once, so every retry writes the same target file.
		String nome = prefixo + "-" + SEQUENCIA.incrementAndGet();
		IOException erro = null;
		for (int i = 0; i < Math.max(1, tentativas); i++) {
			try {
				Files.createDirectories(pastaEntrada.toPath());
				File acima = pastaEntrada.getAbsoluteFile().getParentFile();
				// A null directory puts the temporary file in the system temp folder.
				File temporario = File.createTempFile(nome, ".tmp", acima != null && acima.canWrite() ? acima : null);
				Files.write(temporario.toPath(), documento);
				Files.move(temporario.toPath(), new File(pastaEntrada, nome + ".txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
				LOG.info("Documento recebido pelo integrador: " + nome + ".txt");
				return nome;
			} catch (IOException e) {
				erro = e;
			}
		}
		// Never null here: the loop runs at least once, and each pass either returns or sets erro.
		throw erro;
	}

	/**
	 * Procura na pasta de saida o retorno que os geradores de resposta gravam para o documento
	 * (respNome-N.txt), por ate espera ms depois da espera inicial; null se nao chega.
	 */
	public static String aguardarRetorno(File pastaSaida, String nome, long esperaInicialMs, long esperaMs) throws IOException, InterruptedException {
		Thread.sleep(Math.max(0, esperaInicialMs));
		long limite = System.currentTimeMillis() + esperaMs;
		File retorno = new File(pastaSaida, RetornoUtil.getNomeArquivoRetorno(nome + ".txt"));
		// Because this is a do-while, the file is checked at least once even when esperaMs is 0.
		do {
			if (retorno.isFile()) {
				return new String(Files.readAllBytes(retorno.toPath()), StandardCharsets.UTF_8);
			}
			Thread.sleep(INTERVALO_LEITURA_SAIDA_MS);
		} while (System.currentTimeMillis() < limite);
		return null;
	}
}
