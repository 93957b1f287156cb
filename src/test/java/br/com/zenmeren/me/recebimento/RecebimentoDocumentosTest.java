package br.com.zenmeren.me.recebimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documentos destinados a empresa: a central poe cada um na fila oobj_nfe_recebeme_MTP (texto, ou compactado num
 * objeto); o RecebimentoMainBureau, iniciado como no MotorPerifericoMain, grava o XML na pasta de recebimento, dividida
 * conforme a configuracao, e registra a entrega na central.
 */
public class RecebimentoDocumentosTest {

	private static final String FILA = "oobj_nfe_recebeme_MTP";

	private static final String CHAVE = "35261211222333000181550010000001231123456780";

	private static final String PROC = "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe Id=\"NFe"
			+ CHAVE + "\" versao=\"4.00\"/></NFe></nfeProc>";

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void documentoRecebidoVaiParaAPastaDoOriginadorEAEntregaParaACentral() throws Exception {
		MTPConfig.setPastaRaiz(temp.newFolder("raiz"));
		InicializacaoFila.inicializarFila();
		// a central: guarda os formularios de /servicos
		final List<Map<String, String>> servicos = new CopyOnWriteArrayList<Map<String, String>>();
		HttpServer central = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		central.createContext("/", troca -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String par : IOUtils.toString(troca.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = par.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			servicos.add(form);
			byte[] ok = "OK".getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, ok.length);
			troca.getResponseBody().write(ok);
			troca.close();
		});
		central.start();
		File base = temp.newFolder("recebidos");
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:" + central.getAddress().getPort() + "/nfe-motor-bus/");
		config.setProperty(MTP_KEYS.PASTA_BASE_RECEBIMENTO, base.getPath());
		config.setProperty(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO_ATIVO, "true");
		config.setProperty(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO, "cnpjOriginadorEntrega/xml");
		config.setProperty(MTP_KEYS.INSTANCIA_GRAVA_DADFE_RECEBIMENTO, "false");

		new RecebimentoMainBureau().iniciarRecebimento(FILA);
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("chaveAcesso", CHAVE);
		props.put("amb", "2");
		props.put("nomeArquivoEntrada", CHAVE + "-procNFe.xml");
		props.put("cnpjOriginadorEntrega", "99888777000166");
		EnfileiradorInsistente fila = new EnfileiradorInsistente(FILA);
		fila.enfileirar(PROC, props);
		// compactado, com um nome que sai da pasta base (depois das subpastas): vai para a pasta de erro
		props.put("nomeArquivoEntrada", "../../../fora.xml");
		fila.enfileirar(Arquivo.zip(PROC, 9, "proc.xml"), props);

		File recebido = new File(base, "99888777000166/xml/" + CHAVE + "-procNFe.xml");
		File erro = new File(base, "erro/arquivo_com_erro.xml");
		for (int i = 0; i < 200 && (!recebido.isFile() || !erro.isFile() || servicos.size() < 2); i++) {
			Thread.sleep(100);
		}
		central.stop(0);
		assertEquals(PROC, Arquivo.getConteudos(recebido, "UTF-8"));
		assertEquals(PROC, Arquivo.getConteudos(erro, "UTF-8"));
		assertTrue(servicos.size() >= 2);
		Map<String, String> entrega = servicos.get(0);
		assertEquals("EP", entrega.get("mcs_ac"));
		assertEquals(CHAVE, entrega.get("mcs_cv"));
		assertEquals(recebido.getAbsolutePath(), entrega.get("mcs_ce"));
	}
}
