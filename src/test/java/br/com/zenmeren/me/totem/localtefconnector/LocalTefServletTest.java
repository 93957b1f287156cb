/*
 * Runs the local TEF connector's servlets end to end. A sale request makes LocalTefServlet write
 * an unconfirmed XML file, LocalTefMessageServlet returns the TEF's messages to the client, and a
 * confirmation with the same token writes a file named after the order. Requests and responses are
 * dynamic proxies that answer only getParameter and getWriter. Output files are polled for rather
 * than expected as soon as service returns. The second test checks that a message request made
 * while the queue is empty is released by a message arriving on another thread.
 */
package br.com.zenmeren.me.totem.localtefconnector;

import static org.junit.Assert.assertTrue;

import br.com.zenmeren.util.config.ConfigPool;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Pagamento do totem pelo TEF (stand-in do dispositivo): o pedido de venda grava o pagamento nao confirmado,
 * as mensagens do TEF chegam ao cliente pelo servlet de mensagens e a confirmacao move o pagamento para o
 * numero do pedido.
 */
public class LocalTefServletTest {

	@Test
	public void vendaMensagemEConfirmacao() throws Exception {
		File saida = Files.createTempDirectory("tef").toFile();
		// Uses a new temp folder as the output directory so files left by other runs cannot
		// satisfy the waits below.
		ConfigPool.getConfig("localtef").setProperty("tef-output-dir", saida.getPath());
		LocalTefServlet servlet = new LocalTefServlet();

		// The response is null, so this request must be handled without touching the response.
		servlet.service(requisicao("tipocartao", "c", "valor", "12.50", "TOKEN", "tk1"), null);
		File naoConfirmados = new File(saida, "unconfirmed");
		assertTrue(esperar(naoConfirmados, "tef-tk1-"));

		StringWriter corpo = new StringWriter();
		new LocalTefMessageServlet().service(requisicao(), resposta(corpo));
		assertTrue(corpo.toString(), corpo.toString().contains("de cr") && corpo.toString().contains("chip na leitora"));

		// Same token tk1 as the sale plus ORDERID 99, so the file expected next is named after the
		// order number rather than the token.
		servlet.service(requisicao("AMT", "12.50", "TOKEN", "tk1", "COUNTER", "1", "PRINTABLE", "", "ORDERID", "99"), null);
		assertTrue(esperar(saida, "tef-99-"));
	}

	/** O cliente que espera com a fila vazia recebe a mensagem do TEF assim que ela chega, sem prender o TEF. */
	@Test(timeout = 20000)
	public void mensagemQueChegaDuranteAEsperaVaiLogoAoCliente() throws Exception {
		final LocalTefMessageListener listener = LocalTefMessageListener.getInstance();
		// The listener is a shared singleton, so messages left by the other test are cleared
		// first; otherwise the servlet would answer at once and the wait would not be tested.
		listener.clear();
		Thread tef = new Thread(() -> {
			try {
				// The 500 ms delay makes the servlet call below start with an empty queue and
				// block.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			listener.newMessage("RETIRE O CARTAO", "info", false);
		});
		tef.start();

		StringWriter corpo = new StringWriter();
		// Blocks until the other thread delivers the message; the 20000 ms test timeout fails the
		// test if it never returns.
		new LocalTefMessageServlet().service(requisicao(), resposta(corpo));

		assertTrue(corpo.toString(), corpo.toString().contains("RETIRE O CARTAO"));
		// Joined so the thread does not outlive the test.
		tef.join();
	}

	/**
	 * Polls up to 100 times with 100 ms sleeps, about 10 s in all, for a .xml file whose name
	 * starts with prefixo; list returns null while the folder does not exist, which counts as not
	 * found.
	 */
	private static boolean esperar(File pasta, String prefixo) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			String[] nomes = pasta.list((d, n) -> n.startsWith(prefixo) && n.endsWith(".xml"));
			if (nomes != null && nomes.length > 0) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * Arguments alternate name, value; an odd count throws ArrayIndexOutOfBoundsException, and
	 * absent names come back as null from getParameter.
	 */
	private static HttpServletRequest requisicao(String... pares) {
		Map<String, String> parametros = new HashMap<String, String>();
		for (int i = 0; i < pares.length; i += 2) {
			parametros.put(pares[i], pares[i + 1]);
		}
		return (HttpServletRequest) Proxy.newProxyInstance(LocalTefServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> "getParameter".equals(m.getName()) ? parametros.get(a[0]) : null);
	}

	private static HttpServletResponse resposta(StringWriter corpo) {
		PrintWriter writer = new PrintWriter(corpo);
		return (HttpServletResponse) Proxy.newProxyInstance(LocalTefServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class },
				(p, m, a) -> "getWriter".equals(m.getName()) ? writer : null);
	}
}
