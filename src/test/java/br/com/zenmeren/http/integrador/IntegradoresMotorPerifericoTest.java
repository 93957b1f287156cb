/*
 * Boots the whole peripheral engine once per class, the way MotorPerifericoMain starts it. It runs
 * against a ServidorCentral on an ephemeral port, with two free ports picked for the HTTP and
 * socket integrators. iniciar writes a default preferences file with the central URL, credentials
 * and input and output folders, and with the integrators enabled. It also writes one per-CNPJ file
 * each for CNPJ and SOVOS, then hands the root to MotorPerifericoMainTest.iniciarComoOMain. Each
 * test sends a sale over HTTP, over the socket or as a file in the input folder. The reply is
 * checked for an authorized key built by chave, or for the rejection of SEM_CONFIGURACAO. Static
 * state is shared by all tests, and the central is stopped after the last one.
 */
package br.com.zenmeren.http.integrador;

import static org.junit.Assert.assertTrue;

import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.me.gui.MotorPerifericoMain;
import br.com.zenmeren.me.gui.MotorPerifericoMainTest;
import br.com.zenmeren.me.internalizacao.InternalizacaoLoteTest;
import br.com.zenmeren.me.retorno.RespostaLoteTest;
import br.com.zenmeren.me.util.MTPConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Os integradores como o MotorPerifericoMain os inicia: o documento do ERP vai para a pasta de
 * entrada com o nome que o seu conversor reconhece, passa pela conversao e pela central e o retorno
 * que o gerador de resposta grava na pasta de saida volta ao ERP.
 */
public class IntegradoresMotorPerifericoTest {

	/**
	 * Filial with its own preferences file, so its sales are expected to be authorized.
	 */
	private static final String CNPJ = "11222333000181";

	/**
	 * Gets no preferences-<cnpj> file, so every sale for it must come back rejected.
	 */
	private static final String SEM_CONFIGURACAO = "99888777000150";

	/**
	 * Filial que nunca emitiu pela central: a venda Sovos comeca a serie pelo que a central responde.
	 */
	private static final String SOVOS = "11444777000161";

	private static File entrada;

	private static File saida;

	private static ServidorCentral central;

	private static int portaHttp;

	private static int portaSocket;

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket and returns that number.
	 */
	private static int portaLivre() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void iniciar() throws Exception {
		File raiz = Files.createTempDirectory("integradores").toFile();
		entrada = new File(raiz, "entrada");
		saida = new File(raiz, "saida");
		// Port 0 lets the central choose its own port, which getPorta reads back when the
		// preferences are written.
		central = new ServidorCentral(0, "/nfe-motor-bus", "periferico", "segredo");
		central.iniciar();
		portaHttp = portaLivre();
		portaSocket = portaLivre();
		// INTEGRADOR_ATIVO sobe o integrador HTTP e liga o leiaute "NFC-e TXT Micros" do socket
		Files.write(new File(raiz, "preferencias-padrao.properties").toPath(), String.join("\n",
				"URL_FILA_CENTRAL=http://localhost:" + central.getPorta() + "/nfe-motor-bus", "HTTP_USUARIO=periferico",
				"HTTP_SENHA=segredo", "PASTA_ENTRADA=" + entrada, "PASTA_SAIDA=" + saida, "LAYOUT_NFCE_JSON_SOVOS=true", "LAYOUT_MOTOR_CALCULO=true",
				"PASTA_ENTRADA_INTERVALO_MS=200", "INTEGRADOR_ATIVO=true", "INTEGRADOR_PORTA=" + portaHttp,
				"INTEGRADOR_HTTP_TIPO=PADRAO", "INTEGRADOR_TIMEOUT=60", "INTEGRADOR_THREADS_REST=2", "INTEGRADOR_THREADS_PASTA=1",
				"MODULO_ATIVO_EMISSAO_NFCE=true", "LAYOUT_NFCE_HTTP=true", "EMITIR_NFE_HOMOLOGACAO=true", "HABILITAR_GRAVAR_PROC=false").getBytes(StandardCharsets.UTF_8));
		// CNPJ and SOVOS each get series 3, emitter data and a CSC token dated today;
		// SEM_CONFIGURACAO gets no file.
		for (String cnpj : new String[] { CNPJ, SOVOS }) {
			Files.write(new File(raiz, "preferencias-" + cnpj + ".properties").toPath(), String.join("\n", "CNPJ_DO_CLIENTE=" + cnpj,
					"SERIE=3", "TOKENS_QRCODE=[SP;1;CSC1;" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + ";2]",
					"EMIT_XNOME=EMITENTE TESTE", "EMIT_ENDER_XLGR=RUA A", "EMIT_ENDER_NRO=10", "EMIT_ENDER_XBAIRRO=CENTRO",
					"EMIT_ENDER_CMUN=3550308", "EMIT_ENDER_XMUN=SAO PAULO", "EMIT_ENDER_SIGLA_UF=SP", "EMIT_ENDER_CEP=01001000",
					"EMIT_IE=111111111111", "EMIT_CRT=1", "NAT_OP=VENDA").getBytes(StandardCharsets.UTF_8));
		}
		// Runs only after every preferences file exists, so startup finds them under raiz.
		MotorPerifericoMainTest.iniciarComoOMain(raiz);
	}

	@AfterClass
	public static void parar() throws Exception {
		central.parar();
	}

	/**
	 * Posts the JSON envelope with the TXT URL-encoded inside conteudo. It returns the status code
	 * and body joined by a space, for example "200 A|..." for an answered sale.
	 */
	private static String post(String cnpj, String txt) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + portaHttp + "/").openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.getOutputStream().write(("{\"config\":{\"emitCpfCnpj\":\"" + cnpj + "\",\"serie\":\"3\",\"idPDV\":\"1\"},\"conteudo\":\""
				+ URLEncoder.encode(txt, "UTF-8") + "\"}").getBytes(StandardCharsets.UTF_8));
		return con.getResponseCode() + " " + new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * shutdownOutput half-closes the connection, so the server sees end of input and can answer.
	 * The reply is then read until the server closes it.
	 */
	private static String enviarPorSocket(String txt) throws Exception {
		try (Socket s = new Socket("localhost", portaSocket)) {
			s.getOutputStream().write(txt.getBytes(StandardCharsets.UTF_8));
			s.shutdownOutput();
			return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String chave(String nNF) {
		return chave(CNPJ, nNF);
	}

	/**
	 * Expected key prefix: "35", the current yyMM, the 14-digit CNPJ, "65003" and the 9-digit
	 * number, 34 characters in all. Tests look for it with contains.
	 */
	private static String chave(String cnpj, String nNF) {
		return "35" + new SimpleDateFormat("yyMM").format(new Date()) + cnpj + "65003" + nNF;
	}

	@Test
	public void httpRespondeComANfceAutorizadaOuComARejeicaoDaFilialSemConfiguracao() throws Exception {
		// IDE carries the CNPJ and sale number 101, so the key must end in 000000101. The items
		// add up to 2 × 5.50 + 8.90 = 19.90, the amount paid in PAG.
		String txt = "IDE|" + CNPJ + "|101|1|4|1|||\n"
				+ "PROD|1|SEM GTIN|Café expresso|21069090|||5102|UN|2.0000|5.50|||0|102||||||||||||||||||07||||||07||||||||||||||SEM GTIN|||||||||||\n"
				+ "PROD|2|SEM GTIN|Bolo de cenoura|19059090|||5102|UN|1.0000|8.90|||0|102||||||||||||||||||07||||||07||||||||||||||SEM GTIN|||||||||||\n"
				+ "PAG|01|19.90|";
		String resposta = post(CNPJ, txt);
		assertTrue(resposta, resposta.startsWith("200 A|") && resposta.contains("B|" + chave("000000101"))
				&& resposta.contains("|100|Autorizado o uso da NFC-e|"));

		resposta = post(SEM_CONFIGURACAO, txt);
		// The rejection starts with an empty key and code 5016. It names the filial by the
		// formatted form of SEM_CONFIGURACAO.
		assertTrue(resposta, resposta.startsWith("200 A||O|5016|") && resposta.contains("99.888.777/0001-50"));
	}

	@Test
	public void socketRespondeComANfceAutorizadaOuComARejeicaoDaFilialSemConfiguracao() throws Exception {
		// na mesma porta do HTTP nao sobe: o socket vai para outra, pelo mesmo inicio do MotorPerifericoMain
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.INTEGRADOR_SOCKET_ATIVO, "true");
		// Both settings go on the default config before the private iniciarIntegradorSocket is
		// invoked by reflection on the running instance.
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.INTEGRADOR_PORTA, String.valueOf(portaSocket));
		Method iniciarSocket = MotorPerifericoMain.class.getDeclaredMethod("iniciarIntegradorSocket");
		iniciarSocket.setAccessible(true);
		iniciarSocket.invoke(MotorPerifericoMain.getInstance());

		// The literal CNPJ token is replaced on each send. Sale 102 keeps this key apart from the
		// HTTP sale 101.
		String txt = "IDE|CNPJ|102|3|4|1|\n"
				+ "I|1|Café expresso|2.0000|5.50|11.00|18.00|0.00|21069090||0.00|0.00|07|07|0.00|||||||SEM GTIN|SEM GTIN|5102|\n"
				+ "I|2|Bolo de cenoura|1.0000|8.90|8.90|18.00|0.00|19059090||0.00|0.00|07|07|0.00|||||||SEM GTIN|SEM GTIN|5102|\n"
				+ "P|1||19.90|\n";
		String resposta = enviarPorSocket(txt.replace("CNPJ", CNPJ));
		assertTrue(resposta, resposta.contains("B|" + chave("000000102")) && resposta.contains("|100|Autorizado o uso da NFC-e|"));

		resposta = enviarPorSocket(txt.replace("CNPJ", SEM_CONFIGURACAO));
		// Over the socket, the same missing configuration comes back as code 5019 with the raw
		// CNPJ in the message.
		assertTrue(resposta, resposta.contains("|O|5019|") && resposta.contains("Nao existem configuracoes para o CNPJ/CPF '" + SEM_CONFIGURACAO + "'"));
	}

	@Test
	public void vendaSovosComecaASerieNaCentralEVoltaAutorizada() throws Exception {
		// os impostos dos itens vem do motor de calculo, carregado antes da venda
		String regra = "{\"ncm\":\"2106.90.90\",\"inicioValidade\":\"2020-01-01\",\"cfop\":\"5102\",\"cstIcms\":\"00\",\"modalidadeBaseICMS\":\"3\","
				+ "\"aliquotaIcms\":18,\"percentualBaseReduzidaIcms\":0,\"aliquotaIcmsFcp\":0,\"percentualBaseIcmsfcp\":0,\"cstPis\":\"01\","
				+ "\"aliquotaPis\":0.0165,\"cstCofins\":\"01\",\"aliquotaCofins\":0.076}";
		// The tax-rule file for SOVOS is dropped first. The loop below waits up to about 10 s for
		// the engine to take it out of entrada before the sale is sent.
		InternalizacaoLoteTest.deixarNaEntrada(entrada, "motor-calculo-t1.json", "{\"cnpjEmissor\":\"" + SOVOS
				+ "\",\"operacoes\":[{\"operacao\":\"VENDA\",\"ncms\":[" + regra + "]}]}");
		for (int i = 0; i < 100 && new File(entrada, "motor-calculo-t1.json").exists(); i++) {
			Thread.sleep(100);
		}
		String item = "{\"item_no\":1,\"product_code\":\"CAFE\",\"product_desc\":\"Cafe expresso\",\"product_ean\":\"SEM GTIN\","
				+ "\"product_ncm\":\"21069090\",\"product_cest\":\"\",\"product_source\":\"0\",\"product_unit\":\"UN\",\"quantity\":2,"
				+ "\"unitary_value\":5.50,\"total_value\":11.00,\"unitary_discount\":0}";
		// The file name is the one the Sovos converter recognizes. The single item is 2 × 5.50 =
		// 11.00, matching the one payment.
		InternalizacaoLoteTest.deixarNaEntrada(entrada, "nfce-json-sovos-pos-1.txt", "{\"id\":\"PED1\",\"document\":{\"presence_consumer\":true,"
				+ "\"issuer\":{\"doc_no\":\"" + SOVOS + "\",\"city_code\":\"3550308\",\"state\":\"SP\"},\"items\":[" + item + "],"
				+ "\"payments\":[{\"payment_method\":\"01\",\"payment_value\":\"11.00\"}]}}");

		// a filial nao emitiu nada na serie 3: a central responde 0 e a venda leva o numero 1
		String resposta = RespostaLoteTest.esperarArquivo(new File(saida, "respNfce-json-sovos-pos-1.txt"));
		// The reply must carry status 100 and the SOVOS key numbered 000000001, and must echo the
		// product code.
		assertTrue(resposta, resposta.contains("\"status_code\":\"100\"") && resposta.contains(chave(SOVOS, "000000001"))
				&& resposta.contains("\"product_code\":\"CAFE\""));
	}
}
