/*
 * Runs the whole receiving path in one process. An embedded central server and a distributor watch
 * a folder and post its files to the central queue; a transferrer moves only one branch's messages
 * to the local queue, and the receiving bureau consumes them and writes files. Setup order
 * matters: the root folder and local queues first, then the central so its port can go into the
 * config, then the consumers, and only then the documents. The test polls until both output files
 * and two deliveries exist, then stops the components and asserts.
 */
package br.com.zenmeren.me.recebimento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.central.DistribuidorRecebimento;
import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.TransferidorFila;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.TextMessage;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documentos destinados a empresa: um nfeProc posto na pasta do substituto da central vai para a fila oobj_nfe_recebeme
 * da filial destinataria; o periferico, como no MotorPerifericoMain.configurarRecebimento, transfere so os das suas
 * filiais para oobj_nfe_recebeme_MTP (texto; a fila local aceita tambem o compactado num objeto), e o
 * RecebimentoMainBureau grava o XML na pasta de recebimento, dividida conforme a configuracao, e registra a entrega na
 * central.
 */
public class RecebimentoDocumentosTest {

	private static final String FILA = "oobj_nfe_recebeme_MTP";

	private static final String FILIAL = "99888777000166";

	private static final String CHAVE = "35261211222333000181550010000001231123456780";

	private static final String CHAVE_OUTRA_FILIAL = "35261211222333000181550010000001241123456788";

	@ClassRule
	public static TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Builds an authorized nfeProc, cStat 100, whose issuer is always 11222333000181 and whose
	 * recipient varies; the branch filter follows the recipient, while the folder split below uses
	 * the issuer.
	 */
	private static String proc(String chave, String destinatario) {
		return "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe Id=\"NFe" + chave
				+ "\" versao=\"4.00\"><ide><mod>55</mod><tpAmb>2</tpAmb></ide><emit><CNPJ>11222333000181</CNPJ></emit><dest><CNPJ>" + destinatario
				+ "</CNPJ></dest></infNFe></NFe><protNFe versao=\"4.00\"><infProt><chNFe>" + chave
				+ "</chNFe><dhRecbto>2026-12-12T10:00:00-03:00</dhRecbto><nProt>135260000000001</nProt><cStat>100</cStat></infProt></protNFe></nfeProc>";
	}

	@Test
	public void documentoDestinadoAFilialVaiDaCentralParaAPastaDoOriginadorEAEntregaVolta() throws Exception {
		MTPConfig.setPastaRaiz(temp.newFolder("raiz"));
		InicializacaoFila.inicializarFila();
		// Port 0 lets the server choose a port; getPorta returns the one written into the queue
		// URL below.
		ServidorCentral central = new ServidorCentral(0, "/nfe-motor-bus", null, null);
		central.iniciar();
		File destinados = temp.newFolder("destinados");
		DistribuidorRecebimento distribuidor = new DistribuidorRecebimento(central.getFilas(), destinados);
		distribuidor.iniciar();
		File base = temp.newFolder("recebidos");
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:" + central.getPorta() + "/nfe-motor-bus/");
		config.setProperty(MTP_KEYS.PASTA_BASE_RECEBIMENTO, base.getPath());
		config.setProperty(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO_ATIVO, "true");
		// Splits received files into a folder named by the issuer CNPJ plus an xml subfolder, e.g.
		// 11222333000181/xml/<key>-procNFe.xml.
		config.setProperty(MTP_KEYS.DIVISAO_PASTAS_RECEBIMENTO, "cnpjOriginadorEntrega/xml");
		config.setProperty(MTP_KEYS.INSTANCIA_GRAVA_DADFE_RECEBIMENTO, "true");
		// DANFE PDFs go under base/pdf with the same split, which the final asserts check.
		config.setProperty(MTP_KEYS.PASTA_BASE_GRAVA_DADFE_RECEBIMENTO, new File(base, "pdf").getPath());

		TransferidorFila transferidor = new TransferidorFila("motorcentral", null);
		// Only messages matching the selector built from FILIAL move from the central queue into
		// FILA, and only as text messages.
		transferidor.addFila("oobj_nfe_recebeme", FILA, MTPConfig.montarMessageSelector(new UCpfCnpj[] { new UCpfCnpj(FILIAL) }, false),
				new Class[] { TextMessage.class }, false, false);
		new RecebimentoMainBureau().iniciarRecebimento(FILA);
		// Written only after every consumer is running; the distributor moves each posted file
		// into enviados.
		Arquivo.salvarArquivo(new File(destinados, "filial.xml"), proc(CHAVE, FILIAL));
		Arquivo.salvarArquivo(new File(destinados, "outra.xml"), proc(CHAVE_OUTRA_FILIAL, "33000167000101"));
		// compactado, com um nome que sai da pasta base (depois das subpastas): vai para a pasta de erro
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("chaveAcesso", CHAVE);
		props.put("amb", "2");
		props.put("nomeArquivoEntrada", "../../../fora.xml");
		// Enqueued straight into the local queue, bypassing the central and the branch filter,
		// zipped at level 9 with the inner name proc.xml.
		new EnfileiradorInsistente(FILA).enfileirar(Arquivo.zip(proc(CHAVE, FILIAL), 9, "proc.xml"), props);

		File recebido = new File(base, "11222333000181/xml/" + CHAVE + "-procNFe.xml");
		File erro = new File(base, "erro/arquivo_com_erro.xml");
		List<Map<String, String>> entregas = central.getEstado().getEntregas();
		// Polls every 100 ms for at most 200 rounds, about 20 seconds; on timeout the loop just
		// ends and the asserts below report what is missing.
		for (int i = 0; i < 200 && (!recebido.isFile() || !erro.isFile() || entregas.size() < 2); i++) {
			Thread.sleep(100);
			entregas = central.getEstado().getEntregas();
		}
		transferidor.parar();
		distribuidor.parar();
		central.parar();
		assertEquals(proc(CHAVE, FILIAL), Arquivo.getConteudos(recebido, "UTF-8"));
		assertEquals(proc(CHAVE, FILIAL), Arquivo.getConteudos(erro, "UTF-8"));
		assertTrue(new File(destinados, "enviados/filial.xml").isFile());
		assertTrue("o DANFE do recebido", new File(base, "pdf/11222333000181/xml/" + CHAVE + ".pdf").isFile());
		assertFalse("o de outra filial nao e entregue", new File(base, "11222333000181/xml/" + CHAVE_OUTRA_FILIAL + "-procNFe.xml").exists());
		// The other branch's document stays as one message on the central queue, since the
		// selector never matched it.
		assertEquals("o de outra filial fica na central", 1, central.getFilas().contar("oobj_nfe_recebeme"));
		assertEquals(2, entregas.size());
		// Deliveries may be logged in either order, so the one for the received file is picked by
		// its path in mcs_ce.
		Map<String, String> entrega = recebido.getAbsolutePath().equals(entregas.get(0).get("mcs_ce")) ? entregas.get(0) : entregas.get(1);
		assertEquals("EP", entrega.get("mcs_ac"));
		assertEquals(CHAVE, entrega.get("mcs_cv"));
		assertEquals("2", entrega.get("mcs_am"));
		assertEquals(recebido.getAbsolutePath(), entrega.get("mcs_ce"));
	}
}
