/*
 * Runs EnfileiradorArquivosReconhecidos as a thread over a temporary input folder and a work
 * folder. A dynamic proxy implements the Enfileirador queue, so each enqueued content and a copy
 * of its properties land in two lists. Each test writes files and starts the thread through
 * iniciar. It then polls with esperarProcessados until the named files show up in today's
 * processados subfolder, and that helper also stops the thread. The volatile falhar flag lets a
 * test make the proxy throw EnfileiramentoException and later clear it, to check that a failed
 * enqueue leaves the file for a later pass.
 */
package br.com.zenmeren.enfileirador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.gui.RecebeNFeProcessarArquivoPropertyReader;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A pasta "recebe NF-e" lida pelo ProcessadorDiretorioEntradaSaidaDaemon, como o MotorPerifericoMain a
 * monta: so os procs vao a fila, com a unidade lida do XML.
 */
public class EnfileiradorArquivosReconhecidosTest {

	/**
	 * A proc whose emitter CNPJ is the expected "unidade". It differs from the CNPJ given to the
	 * property reader in iniciar, so the assertion shows the value came from the XML.
	 */
	private static final String PROC = "<nfeProc versao=\"4.00\"><NFe><infNFe><emit><CNPJ>11222333000181</CNPJ></emit></infNFe></NFe></nfeProc>";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Written from the enfileirador's thread and read by the test thread, hence copy-on-write
	 * lists. Both lists grow together, so index i of each belongs to the same enqueue.
	 */
	private final List<Serializable> conteudos = new CopyOnWriteArrayList<>();
	private final List<Map<String, ?>> propriedades = new CopyOnWriteArrayList<>();
	/**
	 * Read inside the proxy on the enfileirador's thread and flipped by the test thread; volatile
	 * makes the change visible there without locking.
	 */
	private volatile boolean falhar;

	/** A fila: guarda o que o enfileirador poe nela, ou falha se falhar. */
	@SuppressWarnings("unchecked")
	private final Enfileirador fila = (Enfileirador) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { Enfileirador.class }, (proxy, metodo, args) -> {
				// Only the two-argument enfileirar with a Serializable content is recorded.
				// getNomeFila returns a fixed name, and any other method throws
				// UnsupportedOperationException, so an unexpected call fails loudly.
				if ("enfileirar".equals(metodo.getName()) && args.length == 2 && args[0] instanceof Serializable) {
					if (falhar) {
						throw new EnfileiramentoException("fila fora do ar");
					}
					conteudos.add((Serializable) args[0]);
					// The map is copied, so the recorded properties are what was passed at enqueue
					// time, whatever the caller does with its own map afterwards.
					propriedades.add(new HashMap<>((Map<String, ?>) args[1]));
					return null;
				}
				if ("getNomeFila".equals(metodo.getName())) {
					return "oobj_processar_nfe_recebe";
				}
				throw new UnsupportedOperationException(metodo.getName());
			});

	/**
	 * Builds the enfileirador with a filter that admits only names ending in lowercase .xml, so
	 * leiame.txt is ignored. It also gets a RecebeNFe property reader given a different CNPJ. The
	 * thread is started here, and callers must stop it, which esperarProcessados does.
	 */
	private EnfileiradorArquivosReconhecidos iniciar(File entrada, File trabalho) {
		EnfileiradorArquivosReconhecidos ear = new EnfileiradorArquivosReconhecidos(fila, entrada, trabalho,
				f -> f.getName().endsWith(".xml"), new RecebeNFeProcessarArquivoPropertyReader("99888777000166"), false);
		ear.start();
		return ear;
	}

	/** Espera os arquivos chegarem aos processados do dia e para o enfileirador. */
	private static File esperarProcessados(EnfileiradorArquivosReconhecidos ear, File trabalho, String... nomes) throws InterruptedException {
		// Processed files are expected under processados/<current date as yyyy-MM-dd>, formatted
		// here from the clock.
		File processados = new File(new File(trabalho, "processados"), new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// Polls every 100 ms for at most 10 s. It returns even on timeout, so the assertions
		// report what is missing.
		long limite = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < limite && !todosExistem(processados, nomes)) {
			Thread.sleep(100);
		}
		// Interrupts the thread and waits up to 5 s for it to end, so no background pass touches
		// the folders once the assertions start.
		ear.interrupt();
		ear.join(5000);
		return processados;
	}

	private static boolean todosExistem(File pasta, String... nomes) {
		for (String nome : nomes) {
			if (!new File(pasta, nome).isFile()) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void procVaiParaFilaComUnidadeDoXmlEDesconhecidoParaRejeitos() throws Exception {
		File entrada = temp.newFolder("entrada");
		File trabalho = temp.newFolder("recebenfe");
		Files.write(new File(entrada, "nota.xml").toPath(), PROC.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(entrada, "pedido.xml").toPath(), "<pedido/>".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(entrada, "leiame.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));

		// Waits for both xml files: nota.xml is the proc and pedido.xml is not recognized.
		// leiame.txt is never awaited because the filter excludes it.
		File processados = esperarProcessados(iniciar(entrada, trabalho), trabalho, "nota.xml", "pedido.xml");

		// Only the proc reached the queue. Its full text is the content, unidade comes from the
		// XML and nome from the file name.
		assertEquals(1, conteudos.size());
		assertEquals(PROC, conteudos.get(0));
		assertEquals("11222333000181", propriedades.get(0).get("unidade"));
		assertEquals("nota.xml", propriedades.get(0).get("nome"));
		// The unrecognized pedido.xml must end up in rejeitos and also in processados.
		assertTrue(new File(new File(trabalho, "rejeitos"), "pedido.xml").isFile());
		assertTrue(todosExistem(processados, "nota.xml", "pedido.xml"));
		// fora do filtro: fica na entrada
		assertTrue(new File(entrada, "leiame.txt").isFile());
	}

	@Test
	public void falhaNaFilaDeixaArquivoNaEntradaParaNovaTentativa() throws Exception {
		File entrada = temp.newFolder("entrada");
		File trabalho = temp.newFolder("recebenfe");
		Files.write(new File(entrada, "nota.xml").toPath(), PROC.getBytes(StandardCharsets.UTF_8));
		// Set before start, so the very first enqueue attempt throws.
		falhar = true;

		EnfileiradorArquivosReconhecidos ear = iniciar(entrada, trabalho);
		// Gives the thread 2.5 s to try and fail. After that the file must still be in entrada and
		// nothing may be queued.
		Thread.sleep(2500);
		assertTrue(conteudos.isEmpty());
		assertTrue(new File(entrada, "nota.xml").isFile());
		// Clearing the flag lets a later pass on the same thread succeed, without restarting it.
		falhar = false;
		File processados = esperarProcessados(ear, trabalho, "nota.xml");

		assertEquals(1, conteudos.size());
		assertTrue(todosExistem(processados, "nota.xml"));
	}
}
