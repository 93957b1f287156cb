/*
 * Starts IntegradorHttpMain in SOVOS mode on a free port, with a version-2 config that requires
 * the X-Token header. The test posts the same emission twice and checks the status codes and the
 * file left in the input folder. The integrator is a shared instance, so it is stopped after each
 * test.
 */
package br.com.zenmeren.http.integrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;
import br.com.zenmeren.http.integrador.v2.HttpConfigV2;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * O integrador HTTP da versao 2 (SOVOS) recusa o POST sem o cabecalho configurado e, sem retorno no
 * tempo de espera, devolve o nome do documento (o caminho completo esta no IntegradoresMotorPerifericoTest).
 */
public class IntegradoresTest {

	/**
	 * conteudo is URL-encoded: IDE%7C1 decodes to IDE|1.
	 */
	private static final String EMISSAO = "{\"config\":{\"emitCpfCnpj\":\"11222333000181\",\"serie\":\"1\"},\"conteudo\":\"IDE%7C1\"}";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * getInstance is shared, so stopping it here frees the port for the next test.
	 */
	@After
	public void parar() throws Exception {
		IntegradorHttpMain.getInstance().parar();
	}

	private static int portaLivre() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Returns the connection without reading it, so the caller decides whether to look at the
	 * status alone or at the body too.
	 */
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
	public void httpV2ExigeOCabecalhoEDevolveONomeSemRetorno() throws Exception {
		File entrada = temp.newFolder("entrada");
		File saida = temp.newFolder("saida");
		int porta = portaLivre();
		// Zero wait time and two response attempts 100 ms apart, with nothing writing to saida,
		// make the accepted post end with 202 and the document name.
		HttpConfigV2 v2 = HttpConfigV2.HttpConfigV2Builder.builder().authHeader("X-Token").authHeaderValue("abc")
				.maximoTentativasEnvio(1).maximoTentativasResposta(2).tempoEsperaMs(0).intervaloEntreTentativasMs(100).build();
		IntegradorHttpMain.getInstance().iniciar(HttpConfig.HttpConfigBuilder.builder().tipoIntegracao(TipoIntegracaoHttp.SOVOS)
				.pastaEntrada(entrada.getPath()).pastaSaida(saida.getPath()).porta(porta).threadsRest(1).httpConfigV2(v2).build());

		// A wrong header value gets 401, and nothing may be written to entrada.
		assertEquals(401, post(porta, EMISSAO, "X-Token", "errado").getResponseCode());
		assertEquals(0, entrada.listFiles().length);

		HttpURLConnection con = post(porta, EMISSAO, "X-Token", "abc");
		assertEquals(202, con.getResponseCode());
		String nome = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The body is the document name without extension; the file is that name plus .txt in
		// entrada.
		assertTrue(nome, nome.startsWith("nfce-json-sovos-pos-") && new File(entrada, nome + ".txt").isFile());
	}
}
