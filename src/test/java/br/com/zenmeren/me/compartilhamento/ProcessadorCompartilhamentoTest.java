/*
 * Runs one sharing delivery end to end. A serialized delivery whose entregadores list holds the
 * DocFinder deliverer is queued, the processor is started on its own thread, and the test polls
 * the local partner substitute until it holds a document under the access key. The class setup
 * must run first: it fixes the root folder, starts the queues and registers a SOAP locator aimed
 * at the substitute in the shared factory.
 */
package br.com.zenmeren.me.compartilhamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.parceiros.DocFinderSubstituto;
import br.com.zenmeren.recebe.distribui.entregador.ws.docfinder2.WsXMLoObjLocator;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;

import java.nio.file.Files;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Compartilhamento de um documento com um parceiro: a entrega serializada (com os nomes antigos de classe e campo)
 * entra na fila oobj_nfe_compartilhamento, o processador a consome e o entregador DocFinder a envia por SOAP ao
 * substituto local do parceiro.
 */
public class ProcessadorCompartilhamentoTest {

	/**
	 * Used inside the nfeProc and as the key the substitute stores the received document under.
	 */
	private static final String CHAVE = "35200112345678000199550010000001231000001230";

	private static DocFinderSubstituto docFinder;

	@BeforeClass
	public static void iniciar() throws Exception {
		MTPConfig.setPastaRaiz(Files.createTempDirectory("compartilhamento").toFile());
		InicializacaoFila.inicializarFila();
		// Port 0 lets the substitute take a free port, whose address getEndereco then supplies.
		docFinder = new DocFinderSubstituto(0, "CHANGE_ME");
		WsXMLoObjLocator locator = new WsXMLoObjLocator();
		locator.setwsXMLoObjSoap12EndpointAddress(docFinder.getEndereco());
		// Factory lookups of WsXMLoObjLocator now return this instance with the substitute's
		// endpoint already set.
		FactoryUtil.getFactory().set(WsXMLoObjLocator.class, locator);
	}

	@AfterClass
	public static void parar() {
		docFinder.parar();
	}

	@Test
	public void entregaODocumentoAoParceiro() throws Exception {
		String proc = "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe Id=\"NFe" + CHAVE
				+ "\" versao=\"4.00\"><ide><nNF>123</nNF></ide></infNFe></NFe><protNFe versao=\"4.00\"><infProt><chNFe>" + CHAVE
				+ "</chNFe><cStat>100</cStat></infProt></protNFe></nfeProc>";
		// The proc is escaped so it travels as the text of xmlProcAutorizacao; unescaped it would
		// become nested elements of the delivery.
		String entrega = "<br.com.zenmeren.me.compartilhamento.EntregaUnitaria>"
				+ "<documentoFiscal class=\"br.com.zenmeren.me.SimpleDFeHolder\"><xmlProcAutorizacao>"
				+ StringEscapeUtils.escapeXml10(proc) + "</xmlProcAutorizacao></documentoFiscal>"
				+ "<nomeArquivoAutorizacao>" + CHAVE + "-procNFe.xml</nomeArquivoAutorizacao>"
				+ "<entregadores><br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlDocfinder/></entregadores>"
				+ "<automatico>true</automatico></br.com.zenmeren.me.compartilhamento.EntregaUnitaria>";
		new EnfileiradorInsistente("oobj_nfe_compartilhamento").enfileirar(entrega);

		Thread processador = new Thread(new ProcessadorCompartilhamento(), "compartilhamento");
		processador.setDaemon(true);
		processador.start();

		// Checks every 100 ms for at most 20 seconds; on timeout the loop ends and the next
		// assertion fails with its message.
		long limite = System.currentTimeMillis() + 20000;
		while (!docFinder.getDocumentos().containsKey(CHAVE) && System.currentTimeMillis() < limite) {
			Thread.sleep(100);
		}
		assertTrue("o parceiro nao recebeu o documento", docFinder.getDocumentos().containsKey(CHAVE));
		assertTrue(docFinder.getDocumentos().get(CHAVE).contains("<chNFe>" + CHAVE + "</chNFe>"));
		// A duplicate delivery would make the map hold more than one entry and fail here.
		assertEquals(1, docFinder.getDocumentos().size());
	}
}
