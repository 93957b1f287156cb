package br.com.zenmeren.http.integrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.HttpConfigV2;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.socket.integrador.IntegradorSocketMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Os integradores locais levam o documento do ERP a pasta de entrada, onde os conversores o apanham,
 * e devolvem o retorno que o processamento deixa na pasta de saida.
 */
public class IntegradoresTest {

	private static final String EMISSAO = "{\"config\":{\"emitCpfCnpj\":\"11222333000181\",\"serie\":\"1\"},\"conteudo\":\"IDE%7C1\"}";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@After
	public void parar() throws Exception {
		IntegradorHttpMain.getInstance().parar();
		IntegradorSocketMain.getInstance().parar();
	}

	private static int portaLivre() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Espera o documento na pasta de entrada e poe o retorno com o seu nome na pasta de saida. */
	private static File responder(File entrada, File saida, String retorno) throws Exception {
		long limite = System.currentTimeMillis() + 10000;
		File[] arquivos;
		while ((arquivos = entrada.listFiles()).length == 0 && System.currentTimeMillis() < limite) {
			Thread.sleep(50);
		}
		String nome = arquivos[0].getName().replace(".txt", "");
		Files.write(new File(saida, "retorno-" + nome + ".txt").toPath(), retorno.getBytes(StandardCharsets.UTF_8));
		return arquivos[0];
	}

	private static HttpURLConnection post(int porta, String corpo, String cabecalho, String valor) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + porta + "/").openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		if (cabecalho != null) {
			con.setRequestProperty(cabecalho, valor);
		}
		con.getOutputStream().write(corpo.getBytes(StandardCharsets.UTF_8));
		return con;
	}

	@Test
	public void httpEntregaODocumentoNaEntradaERespondeComORetornoDaSaida() throws Exception {
		File entrada = temp.newFolder("entrada");
		File saida = temp.newFolder("saida");
		int porta = portaLivre();
		IntegradorHttpMain.getInstance().iniciar(HttpConfig.HttpConfigBuilder.builder().tipoIntegracao(TipoIntegracaoHttp.PADRAO)
				.pastaEntrada(entrada.getPath()).pastaSaida(saida.getPath()).porta(porta).threadsRest(2).timeoutEmSegundo(10).build());

		HttpURLConnection con = post(porta, EMISSAO, null, null);
		// o POST so parte quando a resposta e lida
		CompletableFuture<String> resposta = CompletableFuture.supplyAsync(() -> {
			try {
				return con.getResponseCode() + " " + new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		File documento = responder(entrada, saida, "AUTORIZADO");

		assertEquals(EMISSAO, new String(Files.readAllBytes(documento.toPath()), StandardCharsets.UTF_8));
		assertEquals("200 AUTORIZADO", resposta.get(10, TimeUnit.SECONDS));
	}

	@Test
	public void httpV2ExigeOCabecalhoEDevolveONomeSemRetorno() throws Exception {
		File entrada = temp.newFolder("entrada");
		File saida = temp.newFolder("saida");
		int porta = portaLivre();
		HttpConfigV2 v2 = HttpConfigV2.HttpConfigV2Builder.builder().authHeader("X-Token").authHeaderValue("abc")
				.maximoTentativasEnvio(1).maximoTentativasResposta(2).tempoEsperaMs(0).intervaloEntreTentativasMs(100).build();
		IntegradorHttpMain.getInstance().iniciar(HttpConfig.HttpConfigBuilder.builder().tipoIntegracao(TipoIntegracaoHttp.SOVOS)
				.pastaEntrada(entrada.getPath()).pastaSaida(saida.getPath()).porta(porta).threadsRest(1).httpConfigV2(v2).build());

		assertEquals(401, post(porta, EMISSAO, "X-Token", "errado").getResponseCode());
		assertEquals(0, entrada.listFiles().length);

		HttpURLConnection con = post(porta, EMISSAO, "X-Token", "abc");
		assertEquals(202, con.getResponseCode());
		String nome = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(new File(entrada, nome + ".txt").isFile());
	}

	@Test
	public void socketEntregaODocumentoERespondePelaConexao() throws Exception {
		File raiz = temp.newFolder("config");
		File entrada = temp.newFolder("entrada");
		File saida = temp.newFolder("saida");
		int porta = portaLivre();
		Properties props = new Properties();
		props.setProperty(MTP_KEYS.INTEGRADOR_SOCKET_ATIVO.name(), "true");
		props.setProperty(MTP_KEYS.INTEGRADOR_PORTA.name(), String.valueOf(porta));
		props.setProperty(MTP_KEYS.INTEGRADOR_TIMEOUT.name(), "10");
		props.setProperty(MTP_KEYS.PASTA_ENTRADA.name(), entrada.getPath());
		props.setProperty(MTP_KEYS.PASTA_SAIDA.name(), saida.getPath());
		try (OutputStream out = new FileOutputStream(new File(raiz, "preferencias-padrao.properties"))) {
			props.store(out, null);
		}
		MTPConfig.setPastaRaiz(raiz);
		IntegradorSocketMain.getInstance().iniciar(MTPConfig.getInstancePadrao());

		try (Socket s = new Socket("localhost", porta)) {
			s.getOutputStream().write(EMISSAO.getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			File documento = responder(entrada, saida, "AUTORIZADO");
			assertEquals(EMISSAO, new String(Files.readAllBytes(documento.toPath()), StandardCharsets.UTF_8));
			assertEquals("AUTORIZADO", new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
