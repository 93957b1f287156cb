package br.com.zenmeren.me.contingencia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UF;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.UnaryOperator;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Monitor de saude da emissao: consulta o servico de saude do endereco da configuracao URL_SERVICO_DE_SAUDE_EMISSAO
 * (aqui um servidor local que responde por modelo e UF) e marca o servico como degradado quando ele responde false.
 */
public class ServicoMonitoramentoSaudeTest {

	@BeforeClass
	public static void configurar() throws Exception {
		MTPConfig.setPastaRaiz(Files.createTempDirectory("saude").toFile());
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MEConfig.ME_KEYS.IS_BUREAU, "true");
		config.setProperty("TIMEOUT_MONITORAMENTO_SERVICO_SAUDE", "5");
	}

	@Test
	public void degradaQuandoOServicoDeSaudeRespondeFalse() throws Exception {
		HttpServer saude = servidorSaude(caminho -> caminho.endsWith("/65/sp") ? "false" : "true");
		try {
			MTPConfig config = MTPConfig.getInstancePadrao();
			config.setProperty("URL_SERVICO_DE_SAUDE_EMISSAO", "http://127.0.0.1:" + saude.getAddress().getPort() + "/health");

			assertTrue(ServicoMonitoramentoSaude.getInstance(UF.fromSigla("SP"), MODELO_ME.NFCE, config).isServicoDegradado());
			assertFalse(ServicoMonitoramentoSaude.getInstance(UF.fromSigla("RJ"), MODELO_ME.NFCE).isServicoDegradado());
		} finally {
			saude.stop(0);
		}
	}

	/** Uma resposta que nao e booleana depois de um estado ja lido deixa o estado como estava e nao derruba o timer. */
	@Test
	public void respostaNaoBooleanaMantemOEstado() throws Exception {
		String[] corpo = { "true" };
		HttpServer saude = servidorSaude(caminho -> corpo[0]);
		try {
			MTPConfig config = MTPConfig.getInstancePadrao();
			config.setProperty("URL_SERVICO_DE_SAUDE_EMISSAO", "http://127.0.0.1:" + saude.getAddress().getPort() + "/health");
			ServicoMonitoramentoSaude servico = ServicoMonitoramentoSaude.getInstance(UF.fromSigla("MG"), MODELO_ME.NFCE, config);
			corpo[0] = "manutencao";
			servico.new ConsultaSaude().run();
			assertFalse(servico.isServicoDegradado());
		} finally {
			saude.stop(0);
		}
	}

	/**
	 * O substituto da central responde a saude da emissao no endereco que o README da: a NFC-e de fora de SP so sai em
	 * contingencia automatica sem a central.
	 */
	@Test
	public void centralNoArEhServicoSaudavel() throws Exception {
		ServidorCentral central = new ServidorCentral(0, "/nfe-motor-bus", null, null);
		central.iniciar();
		try {
			MTPConfig config = MTPConfig.getInstancePadrao();
			config.setProperty("URL_SERVICO_DE_SAUDE_EMISSAO", "http://localhost:" + central.getPorta() + "/nfe-motor-bus/health");
			assertFalse(ServicoMonitoramentoSaude.getInstance(UF.fromSigla("PR"), MODELO_ME.NFCE, config).isServicoDegradado());
		} finally {
			central.parar();
		}
	}

	/** Servico de saude local; o corpo da resposta vem do caminho pedido. */
	private static HttpServer servidorSaude(UnaryOperator<String> corpo) throws IOException {
		HttpServer saude = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		saude.createContext("/health/", troca -> {
			byte[] resposta = corpo.apply(troca.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, resposta.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(resposta);
			}
		});
		saude.start();
		return saude;
	}
}
