/*
 * Launches the central-side modules through ModulosCentralMain.main, using a copy of the
 * config-motor.xml resource whose output folders are rewritten into a temporary root. It then puts
 * one message on each of four queues and polls until all four results appear. The root folder, the
 * queue and the docfinder.endereco system property are set before main is called, and the messages
 * are enqueued only after it returns. The results are a response file, a binary file, a PDF named
 * after CHAVE_NFE and an entry keyed by CHAVE_COMPARTILHADA in the documents held by
 * DocFinderSubstituto.
 */
package br.com.zenmeren.me.launch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.impressao.ImpressaoPdfTest;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.parceiros.DocFinderSubstituto;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.Test;

/**
 * A partida dos modulos do lado central pelo config-motor.xml (com as pastas num diretorio temporario): uma resposta
 * posta em oobj_nfe_respostas vira arquivo na pasta do entregador, um arquivo na fila da entrega binaria vira o mesmo
 * arquivo, um pedido de impressao em oobj_nfe_impressao vira o DANFE em PDF e um compartilhamento em
 * oobj_nfe_compartilhamento chega ao substituto do DocFinder.
 */
public class ModulosCentralMainTest {

	/**
	 * Access key of the printed NF-e; the expected PDF file name, pdf/<key>.pdf, is built from it.
	 */
	private static final String CHAVE_NFE = "35261211222333000181550010000001231000001238";
	/**
	 * Written into both the Id attribute, after the NFe prefix, and the chNFe element of the
	 * shared nfeProc; the final check looks for it among the keys of the documents
	 * DocFinderSubstituto received.
	 */
	private static final String CHAVE_COMPARTILHADA = "35200112345678000199550010000001231000001230";

	@Test
	public void modulosIniciadosPeloConfigMotor() throws Exception {
		// A new temporary directory per run keeps outputs of an earlier run from satisfying the
		// wait loop below.
		File raiz = Files.createTempDirectory("modulos-central").toFile();
		MTPConfig.setPastaRaiz(raiz);
		InicializacaoFila.inicializarFila();
		// Created with port 0; the address in use is read back with getEndereco and published as a
		// system property before main runs.
		DocFinderSubstituto docFinder = new DocFinderSubstituto(0, "CHANGE_ME");
		System.setProperty("docfinder.endereco", docFinder.getEndereco());
		File config = new File(raiz, "config-motor.xml");
		String xml;
		try (InputStream in = getClass().getResourceAsStream("/config-motor.xml")) {
			xml = IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		// Only the literal texts <pastaSaida>entrega and pastaPdf="pdf" are rewritten, becoming
		// absolute paths under the root such as <pastaSaida>/tmp/modulos-central123/entrega; any
		// other folder in the resource keeps its original text.
		Files.write(config.toPath(), xml.replace("<pastaSaida>entrega", "<pastaSaida>" + raiz + "/entrega")
				.replace("pastaPdf=\"pdf\"", "pastaPdf=\"" + raiz + "/pdf\"").getBytes(StandardCharsets.UTF_8));

		ModulosCentralMain.main(new String[] { config.getPath() });

		EMensagemCrua resposta = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("lote-77-ret.xml");
		resposta.setMetaMensagem(meta);
		resposta.setConteudo("<retorno>autorizado</retorno>");
		// The meta name lote-77-ret.xml is the file name expected under entrega, and the content
		// must be written there unchanged.
		new EnfileiradorInsistente("oobj_nfe_respostas").enfileirar(MensagemCruaXmlBind.bind(resposta));
		byte[] binario = { 1, 2, 0, 3 };
		// The nome property gives the file name anexo.bin that is expected under entrega-binaria.
		new EnfileiradorInsistente("oobj_nfe_entrega_binaria").enfileirar(binario,
				Collections.<String, Object>singletonMap("nome", "anexo.bin"));
		new EnfileiradorInsistente("oobj_nfe_impressao").enfileirar(EnvelopeImpressaoXmlBind.bind(ImpressaoPdfTest.envelopeNFe(CHAVE_NFE)));
		String proc = "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe Id=\"NFe" + CHAVE_COMPARTILHADA
				+ "\" versao=\"4.00\"><ide><nNF>123</nNF></ide></infNFe></NFe><protNFe versao=\"4.00\"><infProt><chNFe>"
				+ CHAVE_COMPARTILHADA + "</chNFe><cStat>100</cStat></infProt></protNFe></nfeProc>";
		// Element names are fully qualified class names; the nfeProc is escaped with escapeXml10
		// and sent as the text of xmlProc, so it travels as a string rather than as nested
		// elements.
		new EnfileiradorInsistente("oobj_nfe_compartilhamento").enfileirar("<br.com.zenmeren.me.compartilhamento.EntregaUnitaria>"
				+ "<documentoFiscal class=\"br.com.zenmeren.dfeholder.impl.SimpleDFeHolder\"><xmlProc>"
				+ StringEscapeUtils.escapeXml10(proc) + "</xmlProc></documentoFiscal>"
				+ "<entregadores><br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlDocfinder/></entregadores>"
				+ "<automatico>true</automatico></br.com.zenmeren.me.compartilhamento.EntregaUnitaria>");

		File entregue = new File(raiz, "entrega/lote-77-ret.xml");
		File entregueBinario = new File(raiz, "entrega-binaria/anexo.bin");
		File pdf = new File(raiz, "pdf/" + CHAVE_NFE + ".pdf");
		// Polls every 100 ms for at most 300 rounds, about 30 seconds, and leaves as soon as all
		// four outputs exist; after a timeout, the asserts below report which output is missing.
		for (int i = 0; i < 300 && !(entregue.isFile() && entregueBinario.isFile() && pdf.length() > 0
				&& docFinder.getDocumentos().containsKey(CHAVE_COMPARTILHADA)); i++) {
			Thread.sleep(100);
		}
		assertEquals("<retorno>autorizado</retorno>", new String(Files.readAllBytes(entregue.toPath()), StandardCharsets.UTF_8));
		assertArrayEquals(binario, Files.readAllBytes(entregueBinario.toPath()));
		assertTrue("PDF gravado em " + pdf, pdf.length() > 0);
		// A nonzero length only shows that writing has started, so the PDF header is read 200 ms
		// later.
		Thread.sleep(200);
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.US_ASCII));
		assertTrue("o parceiro nao recebeu o documento", docFinder.getDocumentos().containsKey(CHAVE_COMPARTILHADA));
		docFinder.parar();
	}
}
