package br.com.zenmeren.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Garante uma so instancia do programa na maquina: a primeira escuta numa porta local e responde a quem a consulta.
 * Cada conversa e uma linha de pergunta e uma linha de resposta.
 */
public class SingleInstanceUtil {

	private static final Logger LOGGER = Logger.getLogger(SingleInstanceUtil.class);

	private static final int TIMEOUT_MS = 5000;

	/**
	 * Quem atende as consultas de outra instancia.
	 */
	public interface SingleInstanceListener {

		/** A resposta a mensagem recebida. */
		String mensagemRecebida(String msg);
	}

	/**
	 * Passa a escutar na porta local, numa thread de fundo. Se a porta estiver ocupada, so registra o erro.
	 */
	public void registrarInstancia(final SingleInstanceListener listener, int porta) {
		final ServerSocket servidor;
		try {
			// Bound to loopback only. A second instance fails here because the port is already
			// taken.
			servidor = new ServerSocket(porta, 10, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			LOGGER.error("Nao foi possivel escutar na porta " + porta + " de registro da instancia", e);
			return;
		}
		Thread t = new Thread(new Runnable() {

			public void run() {
				// The socket is never closed here, so the loop lasts as long as the program; only
				// the daemon flag ends it.
				while (!servidor.isClosed()) {
					try {
						// Serves one client at a time, so a slow client holds the others up to the
						// read timeout.
						atender(servidor.accept(), listener);
					} catch (IOException e) {
						LOGGER.warn("Falha ao atender consulta de outra instancia: " + e.getMessage());
					}
				}
			}
		}, "SingleInstance-" + porta);
		// Daemon, so it does not keep the JVM alive after the other threads end.
		t.setDaemon(true);
		t.start();
	}

	private void atender(Socket socket, SingleInstanceListener listener) throws IOException {
		try {
			socket.setSoTimeout(TIMEOUT_MS);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			// readLine gives null if the client closes without sending a line, and the listener
			// receives that null.
			String resposta = listener.mensagemRecebida(in.readLine());
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			// A null answer goes out as an empty line, so the caller reads "" instead of null.
			out.println(resposta == null ? "" : resposta);
		} finally {
			socket.close();
		}
	}

	/**
	 * Envia a mensagem a instancia que escuta na porta local e devolve a resposta.
	 *
	 * @throws IOException quando ninguem escuta na porta
	 */
	public String consultarInstancia(int porta, String msg) throws IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), porta);
		try {
			socket.setSoTimeout(TIMEOUT_MS);
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
			out.println(msg);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			return in.readLine();
		} finally {
			socket.close();
		}
	}
}
