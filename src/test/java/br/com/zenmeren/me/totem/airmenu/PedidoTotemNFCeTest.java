/*
 * Turns totem orders into NFC-e lote files through the orders processor,
 * GravaArquivoNFCeOrderProcessor and OrderToNFCeFromSeedConverter, then parses the written
 * lotenfce-<order>.xml. Setup fixes a temporary root, enables homologation and gives the seed's
 * issuer a QR Code token. The first test also feeds the lote to ConversorEnvioNFCeXmlOobj and
 * checks the envelope and key. The other two tests vary how payment is found: from a TEF file per
 * order, or from one written by LocalTefServlet. In both, the file is moved to tefprocessados
 * beside its input folder once read.
 */
package br.com.zenmeren.me.totem.airmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.orderprocessor.impl.GravaArquivoNFCeOrderProcessor;
import br.com.zenmeren.me.orderprocessor.nfeconvert.OrderToNFCeFromSeedConverter;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFCeXmlOobj;
import br.com.zenmeren.me.totem.localtefconnector.LocalTefServlet;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.EnviNFeDocument;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.SimplePropertiesKeyedConfig;
import br.com.zenmeren.util.config.ConfigPool;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pedido do totem (AirMenu) em NFC-e, como o BKTotemMain monta: a semente nfce-burger-king-semente.xml, o
 * orderprocessor.properties e o complementoProdutos-&lt;empresa&gt;.txt do classpath, a numeracao local em arquivo e o
 * lote lotenfce-&lt;pedido&gt;.xml, que o conversor do leiaute proprio leva ao envelope.
 */
public class PedidoTotemNFCeTest {

	/**
	 * Enterprise key passed with each batch of orders; the orders in pedidos sit under key 1.
	 */
	private static final String EMPRESA = "1410299126870";

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void raiz() throws Exception {
		// The class rule's folder is shared by all tests, so each test asks for its own
		// subfolders.
		File raiz = temp.newFolder("raiz");
		MTPConfig.setPastaRaiz(raiz);
		// a filial do emitente da semente, com o token do QR Code que o conversor de NFC-e pede
		new File(raiz, "preferencias-11222333000181.properties").createNewFile();
		// The config delegate is set only after the issuer's preferences file exists under the
		// root.
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		MTPConfig.getInstancePadrao().setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		// The token's date field is formatted from the current day, so the entry does not depend
		// on when the test runs.
		MTPConfig.getInstance("11222333000181").setProperty(MTPConfig.MTP_KEYS.TOKENS_QRCODE,
				"[SP;1;CSC1;" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + ";2]");
	}

	/** Um pedido como o GetOrders devolve: combo sem preco com lanche, batata, bebida (e sabor gratis) e extra. */
	private static JsonObject pedidos(String orderId) {
		// The combo 0001 has no price. Its priced children 5.0, 5.0, 7.9 and 2.0 sum to 19.90, the
		// vNF asserted below, and give the four det entries. The empty-plu child at 0.0 is the
		// free flavour and adds nothing.
		return JsonParser.parseString("{orders:{'1':[{orderId:" + orderId + ",childs:[{plu:'0001',count:1,childs:["
				+ "{plu:'5006',price:5.0,childs:[]},{plu:'2002',price:5.0,childs:[]},"
				+ "{plu:'1003',price:7.9,childs:[{plu:'',price:0.0,childs:[]}]},{plu:'toma',price:2.0,childs:[]}]}]}]}}")
				.getAsJsonObject();
	}

	/**
	 * Processes one batch, then reads lotenfce-<orderId>.xml from saida as UTF-8 and returns the
	 * infNFe of its single NF-e.
	 */
	private static TNFe.InfNFe processar(OrderToNFCeFromSeedConverter<JsonArray, String> conversor, File saida, String orderId)
			throws Exception {
		new AirMenuOrdersProcessor(new GravaArquivoNFCeOrderProcessor<JsonArray, String, EnviNFeDocument>(saida, conversor))
				.processOrders(EMPRESA, pedidos(orderId));
		String lote = Arquivo.getConteudos(new File(saida, "lotenfce-" + orderId + ".xml"), "UTF-8");
		return EnviNFeDocument.Factory.parse(lote).getEnviNFe().getNFe().getInfNFe();
	}

	@Test
	public void pedidoViraLoteNFCeQueChegaAoEnvelope() throws Exception {
		File saida = temp.newFolder("nfce");
		OrderToNFCeFromSeedConverter<JsonArray, String> conversor = new OrderToNFCeFromSeedConverter<JsonArray, String>(
				"nfce-burger-king-semente.xml");

		// The first order written to a fresh output folder gets number 1.
		TNFe.InfNFe inf = processar(conversor, saida, "33452");
		assertEquals("1", inf.getIde().getNNF());
		assertEquals(4, inf.getDetArray().length);
		assertEquals("REFRIGERANTE", inf.getDetArray(2).getProd().getXProd());
		assertEquals("0.90", inf.getDetArray(0).getImposto().getICMS().getICMS00().getVICMS());
		assertEquals("19.90", inf.getTotal().getICMSTot().getVNF());
		// sem arquivo do TEF: dinheiro, no valor da nota
		assertEquals("01", inf.getPagArray(0).getTPag().toString());
		assertEquals("19.90", inf.getPagArray(0).getVPag());
		// outro pedido toma o numero seguinte; o mesmo pedido de novo, o mesmo numero
		assertEquals("2", processar(conversor, saida, "33453").getIde().getNNF());
		// Repeating 33452 after 33453 returns 1, so numbers are kept per order and not simply
		// incremented on each call.
		assertEquals("1", processar(conversor, saida, "33452").getIde().getNNF());

		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("entrada/lotenfce-33452.xml");
		msg.setMetaMensagem(meta);
		// The content is the lote written for the first order, read back from disk.
		msg.setConteudo(Arquivo.getConteudos(new File(saida, "lotenfce-33452.xml"), "UTF-8"));
		ConversorEnvioNFCeXmlOobj conv = ConversorEnvioNFCeXmlOobj.getInstance(null);
		assertTrue(conv.reconhece(msg));
		ELotePojo lote = (ELotePojo) ((EEnvelopeLote) conv.converter(msg)).getProcessavel();
		// The ERP lote id equals the order id 33452.
		assertEquals(Long.valueOf(33452), lote.getIdLoteERP());
		EMensagemEletronicaPojo nfce = lote.getListLoteMensagemEletronica().get(0).getMensagemEletronica();
		// cUF, CNPJ do emitente, modelo 65, serie 1, numero 1
		String chave = nfce.getChaveAcessoString();
		assertEquals("35", chave.substring(0, 2));
		// In the access key, indexes 6 to 33 hold 14 CNPJ digits, model 65, series 001 and number
		// 000000001, 28 characters in all, skipping the UF at 0 to 1 and the year-month at 2 to 5.
		assertEquals("1122233300018165001000000001", chave.substring(6, 34));
	}

	@Test
	public void pagamentoLidoDoArquivoDoTefDoPedido() throws Exception {
		File tef = temp.newFolder("tef");
		// The properties set issuer CNPJ, series 2 and the TEF input folder. The path uses forward
		// slashes because a backslash in a properties value is read as an escape.
		File config = temp.newFile("orderprocessor.properties");
		Files.write(config.toPath(), ("EMIT_CNPJ=11222333000181\nSERIE=2\nTEF_INPUT_DIR=" + tef.getPath().replace('\\', '/') + "\n")
				.getBytes(StandardCharsets.UTF_8));
		// The name starts with tef-77001-, the order id processed below.
		File arquivoTef = new File(tef, "tef-77001-000123-9.xml");
		Files.write(arquivoTef.toPath(), ("<payment><campo codigo=\"100\">02</campo><campo codigo=\"132\">4</campo>"
				+ "<campo codigo=\"135\">000123</campo><campo codigo=\"105\">9</campo></payment>").getBytes(StandardCharsets.UTF_8));
		OrderToNFCeFromSeedConverter<JsonArray, String> conversor = new OrderToNFCeFromSeedConverter<JsonArray, String>(
				"nfce-burger-king-semente.xml", new SimplePropertiesKeyedConfig(config.getPath()));

		// Each test writes to its own output folder, so the numbering of the first test does not
		// carry over.
		TNFe.InfNFe inf = processar(conversor, temp.newFolder("nfce-tef"), "77001");

		assertEquals("2", inf.getIde().getSerie());
		TNFe.InfNFe.Pag.DetPag det = inf.getPagArray(0).getDetPagArray(0);
		// campo 100 "02": credito (03); bandeira 4 do SiTef: 03; autorizacao sem os zeros a esquerda
		assertEquals("03", det.getTPag().toString());
		assertEquals("19.90", det.getVPag());
		assertEquals("03", det.getCard().getTBand().toString());
		assertEquals("123", det.getCard().getCAut());
		// pago pelo TEF integrado: tpIntegra 1, o primeiro do cartao no leiaute 4.00
		assertEquals("1", det.getCard().getTpIntegra().toString());
		// This CNPJ is not in the TEF file, so the converter supplies it for integrated card
		// payments.
		assertEquals("01027058000191", det.getCard().getCNPJ());
		assertFalse(arquivoTef.exists());
		// The TEF file is moved, not copied: it is gone from the input folder and present in
		// tefprocessados, a sibling of that folder.
		assertTrue(new File(new File(tef.getParentFile(), "tefprocessados"), arquivoTef.getName()).isFile());
	}

	@Test
	public void pagamentoConfirmadoNoTefLocalPagaOPedido() throws Exception {
		File tef = temp.newFolder("teflocal");
		// The servlet writes into the folder set as tef-output-dir in the localtef config, which
		// the converter later reads as its TEF input.
		ConfigPool.getConfig("localtef").setProperty("tef-output-dir", tef.getPath());
		LocalTefServlet servlet = new LocalTefServlet();
		// o servlet nao escreve na resposta
		HttpServletResponse resposta = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> null);
		// The first call sends card type d, the amount and a token; the loop below waits up to
		// about 10 seconds for the unconfirmed folder to become non-empty.
		servlet.service(requisicao("tipocartao", "d", "valor", "19.90", "TOKEN", "tk5"), resposta);
		File naoConfirmados = new File(tef, "unconfirmed");
		for (int i = 0; i < 100 && !(naoConfirmados.list() != null && naoConfirmados.list().length > 0); i++) {
			Thread.sleep(100);
		}
		// The second call, with the same token and order id 77002, is what leads to the tef-77002-
		// file the converter reads.
		servlet.service(requisicao("AMT", "19.90", "TOKEN", "tk5", "COUNTER", "1", "PRINTABLE", "", "ORDERID", "77002"), resposta);
		File config = temp.newFile("orderprocessor-teflocal.properties");
		// Series 3 and the servlet's folder as TEF input, so the converter sees the file the
		// servlet produced.
		Files.write(config.toPath(), ("EMIT_CNPJ=11222333000181\nSERIE=3\nTEF_INPUT_DIR=" + tef.getPath().replace('\\', '/') + "\n")
				.getBytes(StandardCharsets.UTF_8));
		OrderToNFCeFromSeedConverter<JsonArray, String> conversor = new OrderToNFCeFromSeedConverter<JsonArray, String>(
				"nfce-burger-king-semente.xml", new SimplePropertiesKeyedConfig(config.getPath()));

		TNFe.InfNFe.Pag.DetPag det = processar(conversor, temp.newFolder("nfce-teflocal"), "77002").getPagArray(0).getDetPagArray(0);
		// debito, com a autorizacao do TEF no nome do arquivo tef-77002-<autorizacao>-<data>.xml
		assertEquals("04", det.getTPag().toString());
		// Lists the processed files for this order; exactly one is expected.
		String[] processados = new File(tef.getParentFile(), "tefprocessados").list((d, n) -> n.startsWith("tef-77002-"));
		assertEquals(1, processados.length);
		// The authorization is the third dash-separated part of the processed name; parsing it as
		// a long drops leading zeros, matching cAut as in the TEF-file test.
		assertEquals(String.valueOf(Long.parseLong(processados[0].split("-")[2])), det.getCard().getCAut());
	}

	/**
	 * Builds a request proxy that answers only getParameter, from alternating name and value
	 * arguments; every other method returns null. The arguments must come in pairs.
	 */
	private static HttpServletRequest requisicao(String... pares) {
		Map<String, String> parametros = new HashMap<String, String>();
		for (int i = 0; i < pares.length; i += 2) {
			parametros.put(pares[i], pares[i + 1]);
		}
		return (HttpServletRequest) Proxy.newProxyInstance(PedidoTotemNFCeTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> "getParameter".equals(m.getName()) ? parametros.get(a[0]) : null);
	}
}
