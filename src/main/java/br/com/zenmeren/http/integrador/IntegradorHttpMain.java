package br.com.zenmeren.http.integrador;

import br.com.zenmeren.http.integrador.v2.HttpConfigV2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Integrador HTTP local: recebe do ERP cada documento no corpo de um POST, na porta configurada,
 * grava-o na pasta de entrada, onde os conversores o apanham, e responde com o arquivo de retorno
 * que o processamento deixa na pasta de saida com o nome do documento (202 e o nome, se o retorno
 * nao chega no tempo de espera).
 */
public class IntegradorHttpMain {

	private static final Logger LOG = Logger.getLogger(IntegradorHttpMain.class);

	private static final IntegradorHttpMain INSTANCE = new IntegradorHttpMain();
	private static final AtomicLong SEQUENCIA = new AtomicLong();
	private static final long INTERVALO_LEITURA_SAIDA_MS = 200;

	private HttpServer servidor;

	public static IntegradorHttpMain getInstance() {
		return INSTANCE;
	}

	public synchronized void iniciar(HttpConfig config) {
		if (servidor != null) {
			LOG.warn("Integrador HTTP ja iniciado na porta " + servidor.getAddress().getPort());
			return;
		}
		try {
			servidor = HttpServer.create(new InetSocketAddress(config.getPorta()), 0);
		} catch (IOException e) {
			LOG.error("Nao foi possivel iniciar o integrador HTTP na porta " + config.getPorta() + ": " + e.getMessage(), e);
			return;
		}
		servidor.setExecutor(Executors.newFixedThreadPool(Math.max(1, config.getThreadsRest())));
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
				responder(exchange, 405, "Use POST com o documento no corpo.");
				return;
			}
			HttpConfigV2 v2 = config.getHttpConfigV2();
			if (v2 != null && v2.getAuthHeader() != null && !v2.getAuthHeader().isEmpty()
					&& !String.valueOf(v2.getAuthHeaderValue()).equals(exchange.getRequestHeaders().getFirst(v2.getAuthHeader()))) {
				responder(exchange, 401, "Cabecalho " + v2.getAuthHeader() + " invalido.");
				return;
			}
			byte[] corpo = exchange.getRequestBody().readAllBytes();
			if (corpo.length == 0) {
				responder(exchange, 400, "Documento vazio.");
				return;
			}
			String nome = entregar(corpo, new File(config.getPastaEntrada()), "http", v2 == null ? 1 : v2.getMaximoTentativasEnvio());
			String retorno;
			if (v2 == null) {
				retorno = aguardarRetorno(new File(config.getPastaSaida()), nome, 0, config.getTimeoutEmSegundo() * 1000L);
			} else {
				retorno = aguardarRetorno(new File(config.getPastaSaida()), nome, v2.getTempoEsperaMs(),
						(long) v2.getMaximoTentativasResposta() * v2.getIntervaloEntreTentativasMs());
			}
			if (retorno == null) {
				responder(exchange, 202, nome);
			} else {
				responder(exchange, 200, retorno);
			}
		} catch (Exception e) {
			LOG.error("Falha no integrador HTTP: " + e.getMessage(), e);
			responder(exchange, 500, String.valueOf(e.getMessage()));
		}
	}

	private static void responder(HttpExchange exchange, int status, String texto) throws IOException {
		byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/**
	 * Grava o documento na pasta de entrada com um nome novo (primeiro fora dela, depois movido, para
	 * que o leitor da pasta nunca veja o arquivo pela metade) e devolve esse nome, sem extensao.
	 */
	public static String entregar(byte[] documento, File pastaEntrada, String origem, int tentativas) throws IOException {
		String nome = origem + "-" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-" + SEQUENCIA.incrementAndGet();
		IOException erro = null;
		for (int i = 0; i < Math.max(1, tentativas); i++) {
			try {
				Files.createDirectories(pastaEntrada.toPath());
				File temporario = File.createTempFile(nome, ".tmp");
				Files.write(temporario.toPath(), documento);
				Files.move(temporario.toPath(), new File(pastaEntrada, nome + ".txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
				LOG.info("Documento recebido pelo integrador " + origem + ": " + nome + ".txt");
				return nome;
			} catch (IOException e) {
				erro = e;
			}
		}
		throw erro;
	}

	/**
	 * Procura na pasta de saida o retorno cujo nome contem o nome do documento, por ate espera ms
	 * depois da espera inicial; null se nao chega.
	 */
	public static String aguardarRetorno(File pastaSaida, String nome, long esperaInicialMs, long esperaMs) throws IOException, InterruptedException {
		Thread.sleep(Math.max(0, esperaInicialMs));
		long limite = System.currentTimeMillis() + esperaMs;
		do {
			File[] retornos = pastaSaida.listFiles((pasta, arquivo) -> arquivo.contains(nome));
			if (retornos != null && retornos.length > 0) {
				return new String(Files.readAllBytes(retornos[0].toPath()), StandardCharsets.UTF_8);
			}
			Thread.sleep(INTERVALO_LEITURA_SAIDA_MS);
		} while (System.currentTimeMillis() < limite);
		return null;
	}
}
