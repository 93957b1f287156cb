/*
 * Starts a local server on a free port with fixed credentials, points the "airmenu" config at it,
 * and runs AirMenuAgent on a daemon thread. The agent's processor writes each order as a file in a
 * temporary folder. The first order is added before the agent starts, so it must arrive through
 * the initial fetch. A second order is added only after a client has connected, so it must arrive
 * through the socket notice.
 */
package br.com.zenmeren.me.totem.airmenu;

import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.orderprocessor.impl.GravaOrderRawOrderProcessor;
import br.com.zenmeren.parceiros.airmenu.ServidorAirMenu;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * O agente do totem autentica no AirMenu local, busca os pedidos ja feitos, ouve o socket e busca o pedido
 * avisado por ele; cada pedido vira um arquivo na pasta de pedidos.
 */
public class AirMenuAgentTest {

	@Test
	public void pedidosDoAirMenuViramArquivos() throws Exception {
		// Port 0 lets the server pick a free port; the resulting URL is read back with getUrlApi
		// for the config.
		ServidorAirMenu airMenu = new ServidorAirMenu(0, "totem", "senha", "chave", "77");
		airMenu.iniciar();
		Config config = ConfigPool.getConfig("airmenu");
		config.setProperty("user", "totem");
		config.setProperty("password", "senha");
		config.setProperty("key", "chave");
		config.setProperty("enterpriseId", "77");
		config.setProperty("url-api", airMenu.getUrlApi());
		File pasta = Files.createTempDirectory("pedidos").toFile();

		// Order 10 is added under key 1, so its file name starts with order-1-10.
		airMenu.adicionarPedido("1", pedido(10));
		final AirMenuAgent agente = new AirMenuAgent(new GravaOrderRawOrderProcessor<JsonArray, String>(pasta));
		// The agent is passed to its own method; the thread is a daemon because the loop runs
		// continuously and is never stopped.
		Thread escuta = new Thread(() -> agente.authenticateAndListenContinuously(agente));
		escuta.setDaemon(true);
		escuta.start();

		assertTrue(esperarArquivo(pasta, "order-1-10."));
		// Waits up to about 10 seconds for a connection, so the second order is added only once
		// the agent is listening.
		for (int i = 0; i < 100 && airMenu.getConectados() == 0; i++) {
			Thread.sleep(100);
		}
		airMenu.adicionarPedido("1", pedido(11));
		assertTrue(esperarArquivo(pasta, "order-1-11."));
	}

	private static com.google.gson.JsonObject pedido(int id) {
		// Gson parses leniently here: unquoted keys and single-quoted strings are accepted. The
		// order has one item with plu, price, count and no children.
		return JsonParser.parseString("{orderId:" + id + ",childs:[{plu:'5006',price:5.0,count:2,childs:[]}]}")
				.getAsJsonObject();
	}

	/**
	 * Polls the folder up to 100 times at 100 ms, about 10 seconds. A null list, as for an
	 * unreadable folder, counts as not found.
	 */
	private static boolean esperarArquivo(File pasta, String prefixo) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			String[] nomes = pasta.list((d, n) -> n.startsWith(prefixo));
			if (nomes != null && nomes.length > 0) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
