/*
 * Exercises the central's queues over the "motorcentral" mechanism against a ServidorCentral
 * started on a free port. iniciar must run first: it sets a temporary root, starts the local
 * broker, starts the central and writes its URL and credentials into the default configuration
 * used by the tests. The tests cover three rules. TransferidorFila moves only the messages that
 * match a branch selector into a local queue. A lot put in the reception queue gets a processed
 * reply in the responses queue. Object messages are turned back into objects only when they hold a
 * byte array.
 */
package br.com.zenmeren.util.fila;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.InvalidClassException;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Filas do motor central (mecanismo "motorcentral") no servico central local, e o broker local que o
 * InicializacaoFila inicia (uma vez por JVM: nao e parado aqui).
 */
public class FilaCentralTest
{
	/**
	 * Queues under this mechanism live in the central; FilaFactory.getInstance() without it is
	 * used for the local queue.
	 */
	private static final String MECANISMO = "motorcentral";

	private static ServidorCentral central;

	@BeforeClass
	public static void iniciar() throws Exception
	{
		MTPConfig.setPastaRaiz(Files.createTempDirectory("fila-central").toFile());
		InicializacaoFila.inicializarFila();
		central = new ServidorCentral(0, "/nfe-motor-bus", "periferico", "segredo");
		central.iniciar();
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:" + central.getPorta() + "/nfe-motor-bus");
		config.setProperty(MTPConfig.MTP_KEYS.HTTP_USUARIO, "periferico");
		config.setProperty(MTPConfig.MTP_KEYS.HTTP_SENHA, "segredo");
	}

	@AfterClass
	public static void parar()
	{
		central.parar();
	}

	/**
	 * idPeriferico is this instance's own id, so the idPeriferico clause of the selectors built
	 * here matches.
	 */
	private static Map<String, Object> propriedades(String unidade)
	{
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("unidade", unidade);
		props.put("idPeriferico", MTPConfig.getInstancePadrao().getIdentificacaoUnica());
		return props;
	}

	@Test
	public void transferidorMoveSoAsMensagensDaFilialParaAFilaLocal() throws Exception
	{
		EnfileiradorInsistente respostas = new EnfileiradorInsistente(MECANISMO, "oobj_nfe_respostas");
		// One message for another branch and one for the branch used in the selector, so the
		// transfer filter can be checked both ways.
		respostas.enfileirar("<outra/>", propriedades("11444777000161"));
		respostas.enfileirar("<resposta/>", propriedades("12345678000195"));

		TransferidorFila transferidor = new TransferidorFila(MECANISMO, null);
		String seletor = MTPConfig.montarMessageSelectorComIdPerifericoObrigatorio(new UCpfCnpj[] { new UCpfCnpj("12345678000195") }, true);
		// Copies from the central's oobj_nfe_respostas to the local teste_respostas_MTP, only
		// messages matching the selector and of type TextMessage.
		transferidor.addFila("oobj_nfe_respostas", "teste_respostas_MTP", seletor, new Class[] { TextMessage.class }, false);
		Consumidor local = FilaFactory.getInstance().getConsumidor("teste_respostas_MTP", true);
		try
		{
			TextMessage recebida = (TextMessage) local.consumir(20000);
			assertNotNull(recebida);
			assertEquals("<resposta/>", recebida.getText());
			assertEquals("12345678000195", recebida.getStringProperty("unidade"));
			// A second read waits 2 seconds and must find nothing, because the other branch's
			// message does not match.
			assertNull("a de outra filial nao vem", local.consumir(2000));
			// The unmatched message is still in the central queue, so the count is 1.
			assertEquals("a de outra filial fica no central", 1, respostas.contarMensagens());
		}
		finally
		{
			// The transferidor is stopped before the local consumer is closed, and both run even
			// when an assertion fails.
			transferidor.parar();
			local.fechar();
		}
	}

	@Test
	public void loteNaFilaDeRecepcaoTemSuaRespostaNaFilaDeRespostas() throws Exception
	{
		String chave = "35261211222333000181550010000001241100000133";
		// Hand-written serialized lot with one NF-e in status NAO_PROCESSADA; the reference
		// "../../.." on lote points back to the root lot element.
		String elote = "<br.com.zenmeren.me.entidade.ELoteNFe><ambiente>HOMOLOGACAO</ambiente><listLoteMensagemEletronica>"
				+ "<br.com.zenmeren.me.entidade.ENFeLoteNFe><lote reference=\"../../..\"/>"
				+ "<mensagemEletronica class=\"br.com.zenmeren.me.entidade.ENFe\"><chaveAcesso><chave>" + chave + "</chave></chaveAcesso>"
				+ "</mensagemEletronica><status>NAO_PROCESSADA</status></br.com.zenmeren.me.entidade.ENFeLoteNFe>"
				+ "</listLoteMensagemEletronica></br.com.zenmeren.me.entidade.ELoteNFe>";
		Element envelope = DocumentHelper.createElement("envLote");
		envelope.addElement("mod").setText("55");
		// The serialized lot goes in as text, so it travels as escaped XML inside envLote.
		envelope.addElement("elote").setText(elote);
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("unidade", "11222333000181");
		props.put("origem", MTPConfig.getInstancePadrao().getIdentificacaoUnica());
		new EnfileiradorInsistente(MECANISMO, "oobj_nfe_recepcao").enfileirar(envelope.asXML(), props);

		String seletor = MTPConfig.montarMessageSelectorComIdPerifericoObrigatorio(new UCpfCnpj[] { new UCpfCnpj("11222333000181") }, true);
		Consumidor respostas = FilaFactory.getInstance(MECANISMO).getConsumidor("oobj_nfe_respostas", true, seletor);
		TextMessage resposta = (TextMessage) respostas.consumir(20000);
		assertNotNull(resposta);
		// The reply's elote text is itself XML, so it is parsed twice: once for the envelope and
		// once for the lot.
		Element loteRespondido = DocumentHelper.parseText(DocumentHelper.parseText(resposta.getText()).getRootElement().elementText("elote"))
				.getRootElement();
		// The lot must come back processed, with its document AUTORIZADA, code 100 and a 15-digit
		// protocol.
		assertEquals("LOTE_PROCESSADO", loteRespondido.elementText("statusLote"));
		Element documento = loteRespondido.element("listLoteMensagemEletronica").element("br.com.zenmeren.me.entidade.ENFeLoteNFe");
		assertEquals("AUTORIZADA", documento.elementText("status"));
		assertEquals("100", documento.elementText("codigoRetornoProcessamentoSefaz"));
		assertTrue(documento.elementText("nProtAutorizacao").matches("\\d{15}"));
	}

	/** Na mensagem de objeto vem o que os produtores do programa poem nela (bytes); outra classe nao e desserializada. */
	@Test
	public void mensagemDeObjetoSoDesserializaOsBytes() throws Exception
	{
		EnfileiradorInsistente fila = new EnfileiradorInsistente(MECANISMO, "teste_objeto");
		Consumidor consumidor = FilaFactory.getInstance(MECANISMO).getConsumidor("teste_objeto", true);
		// A byte array is the accepted payload and comes back with the same content.
		fila.enfileirar(new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) ((ObjectMessage) consumidor.consumir(20000)).getObject());
		// A Date is serializable but not a byte array, so reading it must fail with
		// EnfileiramentoException caused by InvalidClassException; fail runs only if the read
		// returns normally.
		fila.enfileirar(new Date(0));
		try
		{
			consumidor.consumir(20000);
			fail("outra classe foi desserializada");
		}
		catch (EnfileiramentoException e)
		{
			assertTrue(e.getCause() instanceof InvalidClassException);
		}
	}
}
