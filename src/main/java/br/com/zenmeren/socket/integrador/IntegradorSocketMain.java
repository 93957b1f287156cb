package br.com.zenmeren.socket.integrador;

import br.com.zenmeren.http.integrador.IntegradorHttpMain;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Integrador por socket local (INTEGRADOR_SOCKET_ATIVO): o ERP conecta na porta INTEGRADOR_PORTA,
 * envia o documento (o TXT do leiaute "NFC-e TXT Micros") e fecha a sua saida; o documento vai para
 * a pasta de entrada como micros-N.txt, o nome que o conversor Micros reconhece, e o retorno da
 * pasta de saida (ou o nome do documento, se nao chega em INTEGRADOR_TIMEOUT segundos) volta pela
 * mesma conexao.
 */
public class IntegradorSocketMain {

	private static final Logger LOG = Logger.getLogger(IntegradorSocketMain.class);

	private static final IntegradorSocketMain INSTANCE = new IntegradorSocketMain();

	private ServerSocket servidor;

	public static IntegradorSocketMain getInstance() {
		return INSTANCE;
	}

	public synchronized void iniciar(MTPConfig config) {
		// Does nothing when disabled or already listening, so repeated calls never bind a second
		// port.
		if (!config.getBoolean(MTP_KEYS.INTEGRADOR_SOCKET_ATIVO) || servidor != null) {
			return;
		}
		int porta = config.getInt(MTP_KEYS.INTEGRADOR_PORTA);
		try {
			servidor = new ServerSocket(porta);
		} catch (IOException e) {
			LOG.error("Nao foi possivel iniciar o integrador socket na porta " + porta + ": " + e.getMessage(), e);
			// servidor stays null after a bind failure, so a later call can retry.
			return;
		}
		File entrada = new File(config.getString(MTP_KEYS.PASTA_ENTRADA));
		File saida = new File(config.getString(MTP_KEYS.PASTA_SAIDA));
		// Seconds to milliseconds; the long literal avoids int overflow.
		long esperaMs = config.getInt(MTP_KEYS.INTEGRADOR_TIMEOUT) * 1000L;
		// At least one worker, even for a zero or negative setting.
		ExecutorService threads = Executors.newFixedThreadPool(Math.max(1, config.getInt(MTP_KEYS.INTEGRADOR_THREADS_REST)));
		// Local copy, so the loop keeps its socket after parar sets the field to null.
		ServerSocket ouvinte = servidor;
		Thread aceitador = new Thread(() -> {
			while (!ouvinte.isClosed()) {
				try {
					Socket conexao = ouvinte.accept();
					threads.execute(() -> atender(conexao, entrada, saida, esperaMs));
				} catch (IOException e) {
					// Closing in parar makes accept throw. That case is not logged, and the loop
					// ends.
					if (!ouvinte.isClosed()) {
						LOG.error("Falha no integrador socket: " + e.getMessage(), e);
					}
				}
			}
		}, "integrador-socket");
		// Daemon, so the listener does not keep the JVM alive.
		aceitador.setDaemon(true);
		aceitador.start();
		LOG.info("Integrador socket ouvindo na porta " + servidor.getLocalPort());
	}

	public synchronized void parar() throws IOException {
		if (servidor != null) {
			servidor.close();
			servidor = null;
		}
	}

	private void atender(Socket conexao, File entrada, File saida, long esperaMs) {
		try (Socket s = conexao) {
			// Blocks until the client shuts down its output, so a client that only sends and waits
			// never gets a reply.
			byte[] documento = s.getInputStream().readAllBytes();
			if (documento.length == 0) {
				// An empty request closes the connection without a reply.
				return;
			}
			String nome = IntegradorHttpMain.entregar(documento, entrada, "micros", 1);
			String retorno = IntegradorHttpMain.aguardarRetorno(saida, nome, 0, esperaMs);
			OutputStream os = s.getOutputStream();
			// On timeout, the reply is the document name.
			os.write((retorno == null ? nome : retorno).getBytes(StandardCharsets.UTF_8));
			os.flush();
		} catch (Exception e) {
			LOG.error("Falha ao atender conexao do integrador socket: " + e.getMessage(), e);
		}
	}
}
