/*
 * Runs EnfileiradorArquivosReconhecidos with the import property reader over a temporary folder.
 * Beforehand, MTPConfig is pointed at a temporary root and IMPORTACAO_ENVIAR_EMAIL is turned on. A
 * proxy Enfileirador stores each enqueued content, with a copy of its properties, in a concurrent
 * map keyed by the content text. The test drops an event proc, a CF-e and a bare NF-e, then polls
 * until two entries are queued and the NF-e is in rejeitos. It stops the thread before checking
 * the properties.
 */
package br.com.zenmeren.enfileirador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.gui.ImportacaoArquivoPropertyReader;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.util.fila.Enfileirador;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A pasta de importacao (IMPORTACAO_FAZER_IMPORTACAO), como o MotorPerifericoMain a monta: procs de evento e CF-e vao a
 * fila oobj_nfe_importame com a unidade do XML (ou a filial padrao) e o pedido de e-mail da configuracao; a NF-e sem
 * protocolo vai para os rejeitos.
 */
public class EnfileiradorImportacaoTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** A fila: guarda as propriedades de cada conteudo enfileirado. */
	private final Map<Serializable, Map<String, ?>> fila = new ConcurrentHashMap<>();

	@Test
	@SuppressWarnings("unchecked")
	public void eventoECfeVaoParaImportacaoENotaSemProtocoloParaRejeitos() throws Exception {
		// Order matters: the root and the config factory are set first, then the default instance
		// gets the e-mail flag that later shows up as enviarEmail=true.
		MTPConfig.setPastaRaiz(temp.newFolder("raiz"));
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.IMPORTACAO_ENVIAR_EMAIL, "true");
		Enfileirador enfileirador = (Enfileirador) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { Enfileirador.class }, (proxy, metodo, args) -> {
					if ("enfileirar".equals(metodo.getName()) && args.length == 2 && args[0] instanceof Serializable) {
						fila.put((Serializable) args[0], new HashMap<>((Map<String, ?>) args[1]));
						return null;
					}
					if ("getNomeFila".equals(metodo.getName())) {
						return "oobj_nfe_importame";
					}
					throw new UnsupportedOperationException(metodo.getName());
				});
		File entrada = temp.newFolder("importar");
		File trabalho = temp.newFolder("importacao");
		String evento = "<procEventoNFe versao=\"1.00\"><evento><infEvento><CNPJ>11222333000181</CNPJ></infEvento></evento></procEventoNFe>";
		String cfe = "<CFe><infCFe><ide><numeroCaixa>1</numeroCaixa></ide></infCFe></CFe>";
		Files.write(new File(entrada, "evento.xml").toPath(), evento.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(entrada, "CFE.XML").toPath(), cfe.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(entrada, "nota.xml").toPath(), "<NFe><infNFe/></NFe>".getBytes(StandardCharsets.UTF_8));

		EnfileiradorArquivosReconhecidos ear = new EnfileiradorArquivosReconhecidos(enfileirador, entrada, trabalho,
				f -> f.getName().matches(".*\\.[xX][mM][lL]"), new ImportacaoArquivoPropertyReader("99888777000166"), false);
		ear.start();
		File rejeitada = new File(new File(trabalho, "rejeitos"), "nota.xml");
		// Up to 100 checks 100 ms apart, about 10 s in all. It ends as soon as both queue entries
		// and the rejected file exist.
		for (int i = 0; i < 100 && (fila.size() < 2 || !rejeitada.isFile()); i++) {
			Thread.sleep(100);
		}
		ear.interrupt();
		ear.join(5000);

		assertEquals(2, fila.size());
		// The event takes unidade from the CNPJ inside infEvento. enviarEmail mirrors the
		// configured flag, and enviarDame is absent altogether.
		assertEquals("11222333000181", fila.get(evento).get("unidade"));
		assertEquals("true", fila.get(evento).get("enviarEmail"));
		assertFalse(fila.get(evento).containsKey("enviarDame"));
		assertEquals("99888777000166", fila.get(cfe).get("unidade"));
		assertTrue(rejeitada.isFile());
	}
}
