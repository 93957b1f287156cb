/*
 * Runs ProcessadorCompartilhamento on a daemon thread over the oobj_nfe_compartilhamento queue.
 * Local HTTP servers receive the deliveries, and each test enqueues EntregaUnitaria XML written by
 * hand in XStream's format. A listener adds the simple class name of each deliverer that succeeded
 * or failed to two shared lists, and esperar polls those lists. The averbacao tests first write an
 * EMensagemEletronicaPojo through JPA and delete it afterwards. Other tests call a deliverer
 * directly, passing a DFeHolder proxy, an SQLite file or an overridden delivery hook.
 */
package br.com.zenmeren.me.compartilhamento;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.zenmeren.dfeholder.DFeHolder;
import br.com.zenmeren.dfeholder.DocumentoFiscal;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.compartilhamento.exception.FalhaEntregaException;
import br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlDummy;
import br.com.zenmeren.me.compartilhamento.impl.sintra.EntregadorXmlSintra;
import br.com.zenmeren.me.entidade.EAverbacao;
import br.com.zenmeren.me.entidade.EEventoDFeHolderAdapter;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.STATUS;
import br.com.zenmeren.me.entidade.evento.EEventoCTe;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.EmpresaConfig;
import br.com.zenmeren.parceiros.AverbacaoSubstituto;
import br.com.zenmeren.parceiros.LasaSubstituto;
import br.com.zenmeren.parceiros.PaoDeAcucarSubstituto;
import br.com.zenmeren.parceiros.WalmartSubstituto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.EntityManager;

import com.thoughtworks.xstream.XStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * Compartilhamento de uma NF-e com o Walmart (SOAP, so para destinatario do grupo, nos dois enderecos das
 * configuracoes), o Pao de Acucar (SOAP, endereco no parametro do entregador serializado) e a LASA (REST com
 * autenticacao basica, com o numero do pedido): a entrega entra na fila oobj_nfe_compartilhamento e o processador
 * a leva aos substitutos locais. A averbacao (ATM) so averba o documento emitido que esta no banco e grava o protocolo.
 */
public class CompartilhamentoParceirosTest {

	/**
	 * Fixed key for the queued delivery; each server's getDocumentos map is read back by this key.
	 */
	private static final String CHAVE = "35200112345678000199550010000004561000004561";

	/**
	 * The four servers are created in iniciar and stopped in parar; they are static so both
	 * lifecycle methods and every test share them.
	 */
	private static WalmartSubstituto walmart;

	private static PaoDeAcucarSubstituto paoDeAcucar;

	private static LasaSubstituto lasa;

	private static AverbacaoSubstituto averbacao;

	/**
	 * Written by the processor thread and read by the test thread, hence CopyOnWriteArrayList.
	 * Entries are simple class names, so a repeated success by the same deliverer class only adds
	 * a duplicate, which containsAll ignores.
	 */
	private static final List<String> entregues = new CopyOnWriteArrayList<String>();

	/**
	 * Never cleared, so a failure recorded during one test also makes esperar fail in every later
	 * test of this class.
	 */
	private static final List<String> falhas = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void iniciar() throws Exception {
		MTPConfig.setPastaRaiz(Files.createTempDirectory("compartilhamento").toFile());
		InicializacaoFila.inicializarFila();
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		// The servers are built with 0 and their URLs are read back with getEndereco; no test
		// hard-codes an address.
		walmart = new WalmartSubstituto(0);
		paoDeAcucar = new PaoDeAcucarSubstituto(0);
		// These credentials must match the USER_WS_LASA and PASS_WS_LASA fields serialized in the
		// queued entrega.
		lasa = new LasaSubstituto(0, "oobj", "senha-lasa");
		// Both configured URLs lead to the same server, the second with ?wsdl appended, so a
		// single delivery reaches it twice; that is the size 2 asserted in
		// entregaANotaACadaParceiro.
		ConfigPool.getConfig("meconfig").setProperty(MOTOR_KEYS.URL_ENTREGADOR_WALMART.name(), walmart.getEndereco());
		ConfigPool.getConfig("meconfig").setProperty(MOTOR_KEYS.URL_ENTREGADOR_2_WALMART.name(), walmart.getEndereco() + "?wsdl");
		averbacao = new AverbacaoSubstituto(0, "usuario-atm", "senha-atm", "COD123");
		// The averbacao endpoint is handed over as a system property; the outage test points it at
		// a closed port and then restores it.
		System.setProperty("averbacao.endereco", averbacao.getEndereco());

		ProcessadorCompartilhamento processador = new ProcessadorCompartilhamento();
		// The listener is registered before the thread starts, so no delivery result is reported
		// before anyone is listening.
		processador.addListener(new EntregaListener() {
			public void entregaBemSucedida(EntregadorDFe handler, EntregaUnitaria entregaUnitaria) {
				entregues.add(handler.getClass().getSimpleName());
			}

			public void entregaFalhou(EntregadorDFe handler, EntregaUnitaria entregaUnitaria, String motivo) {
				falhas.add(handler.getClass().getSimpleName() + ": " + motivo);
			}
		});
		Thread thread = new Thread(processador, "compartilhamento");
		// Nothing stops this thread explicitly, and as a daemon it does not keep the JVM alive
		// after the tests end.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterClass
	public static void parar() {
		walmart.parar();
		paoDeAcucar.parar();
		lasa.parar();
		averbacao.parar();
		System.clearProperty("averbacao.endereco");
		JpaDaoImplJse.closeCurrentEntityManager();
	}

	/**
	 * Polls every 100 ms until every named deliverer appears in entregues, any failure appears, or
	 * 20 seconds pass. Only failures are asserted here: a timeout with no failures returns
	 * normally, and the caller's own assertions then fail. Example: with esperar("A", "B") and
	 * entregues [A], it keeps polling; once falhas holds "A: motivo", it returns at once and the
	 * assertion fails.
	 */
	private static void esperar(String... entregadores) throws InterruptedException {
		long limite = System.currentTimeMillis() + 20000;
		while (!entregues.containsAll(Arrays.asList(entregadores)) && falhas.isEmpty() && System.currentTimeMillis() < limite) {
			Thread.sleep(100);
		}
		// The message is the failure list, so the deliverers' reasons appear in the test report.
		assertTrue(falhas.toString(), falhas.isEmpty());
	}

	@Test
	public void entregaANotaACadaParceiro() throws Exception {
		// Minimal nfeProc. xPed 4500123 is what the order-number assertion checks, and the chNFe
		// in protNFe is what the assertions search for in the delivered documents.
		String proc = "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe Id=\"NFe" + CHAVE
				+ "\" versao=\"4.00\"><ide><nNF>456</nNF></ide><emit><CNPJ>12345678000199</CNPJ></emit>"
				+ "<dest><CNPJ>00063960000140</CNPJ></dest><compra><xPed>4500123</xPed></compra></infNFe></NFe>"
				+ "<protNFe versao=\"4.00\"><infProt><chNFe>" + CHAVE + "</chNFe><cStat>100</cStat></infProt></protNFe></nfeProc>";
		// Three deliverers in XStream's format: the first has no fields, the second keeps its URL
		// in a concurrent-hash-map of parameters, and the third has plain fields written by campo.
		String entregadores = "<br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlWalmart/>"
				+ "<br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlPaoDeAcucar><mapParametros class=\"concurrent-hash-map\">"
				+ "<entry><string>EntregadorXmlPaoDeAcucar.URL</string><string>" + paoDeAcucar.getEndereco() + "</string></entry>"
				+ "</mapParametros></br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlPaoDeAcucar>"
				+ "<br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlLASA>"
				+ campo("URL_WS_LASA", lasa.getEndereco())
				+ campo("USER_WS_LASA", "oobj")
				+ campo("PASS_WS_LASA", "senha-lasa")
				+ "</br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlLASA>";
		// proc is XML-escaped because it travels as the text of xmlProcAutorizacao; unescaped, its
		// tags would be parsed as child elements of documentoFiscal.
		String entrega = "<br.com.zenmeren.me.compartilhamento.EntregaUnitaria>"
				+ "<documentoFiscal class=\"br.com.zenmeren.me.SimpleDFeHolder\"><xmlProcAutorizacao>"
				+ StringEscapeUtils.escapeXml10(proc) + "</xmlProcAutorizacao></documentoFiscal>"
				+ "<nomeArquivoAutorizacao>" + CHAVE + "-procNFe.xml</nomeArquivoAutorizacao>"
				+ "<entregadores>" + entregadores + "</entregadores>"
				+ "<automatico>true</automatico></br.com.zenmeren.me.compartilhamento.EntregaUnitaria>";
		// This only enqueues; delivery happens on the processor thread, so the test has to wait
		// for it.
		new EnfileiradorInsistente("oobj_nfe_compartilhamento").enfileirar(entrega);

		esperar("EntregadorXmlWalmart", "EntregadorXmlPaoDeAcucar", "EntregadorXmlLASA");
		// Two documents are stored under the key, one for each configured URL.
		assertEquals("os dois enderecos do Walmart", 2, walmart.getDocumentos().get(CHAVE).size());
		assertTrue(paoDeAcucar.getDocumentos().get(CHAVE).contains("<chNFe>" + CHAVE + "</chNFe>"));
		assertEquals("4500123", lasa.getDocumentos().get(CHAVE).getNrPedido());
		assertTrue(lasa.getDocumentos().get(CHAVE).getNfeAbril().contains("<chNFe>" + CHAVE + "</chNFe>"));
	}

	@Test
	public void averbaANotaEmitidaEGravaOProtocolo() throws Exception {
		String cnpj = "12345678000199";
		// A new key on each run keeps this message from colliding with rows left by an earlier
		// run.
		ChaveAcesso chave = chaveNova(cnpj, "00007890");
		String proc = procAutorizado(cnpj, chave);
		EMensagemEletronicaPojo me = gravarNotaAutorizada(cnpj, chave, proc);
		// XStream writes the key under its class name; renaming that root element to chaveAcesso
		// turns it into a field element inside documentoFiscal.
		String chaveSerializada = new XStream().toXML(chave).replace(ChaveAcesso.class.getName(), "chaveAcesso");
		String entrega = "<br.com.zenmeren.me.compartilhamento.EntregaUnitaria>"
				+ "<documentoFiscal class=\"br.com.zenmeren.me.SimpleDFeHolder\"><xmlProcAutorizacao>" + StringEscapeUtils.escapeXml10(proc)
				+ "</xmlProcAutorizacao>" + chaveSerializada + "</documentoFiscal>"
				+ "<entregadores><br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlPamcary>" + campo("USUARIO", "usuario-atm")
				+ campo("SENHA", "senha-atm") + campo("COD_ATM", "COD123") + "</br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlPamcary>"
				+ "</entregadores><automatico>true</automatico></br.com.zenmeren.me.compartilhamento.EntregaUnitaria>";
		try {
			new EnfileiradorInsistente("oobj_nfe_compartilhamento").enfileirar(entrega);

			esperar("EntregadorXmlPamcary");

			EntityManager em = JpaDaoImplJse.openCurrentEntityManager();
			// Averbacao rows are found through their mensagemEletronica reference, and exactly one
			// is expected for this message.
			List<?> averbacoes = em.createQuery("select a from EAverbacao a where a.mensagemEletronica.id = :id").setParameter("id", me.getId())
					.getResultList();
			assertEquals(1, averbacoes.size());
			EAverbacao averbada = (EAverbacao) averbacoes.get(0);
			// The stored protocol must be the one the server issued for this key, looked up by the
			// unmasked key.
			assertEquals(averbacao.getProtocolos().get(chave.getNoMask()), averbada.getProtocolo());
			assertEquals(STATUS.SUCESSO, averbada.getStatus());
		} finally {
			EntityManager em = JpaDaoImplJse.openCurrentEntityManager();
			em.getTransaction().begin();
			// The averbacao rows that refer to the message are deleted before the message itself,
			// inside one transaction.
			em.createQuery("delete from EAverbacao a where a.mensagemEletronica.id = :id").setParameter("id", me.getId()).executeUpdate();
			em.remove(em.find(me.getClass(), me.getId()));
			em.getTransaction().commit();
			JpaDaoImplJse.closeCurrentEntityManager();
		}
	}

	/** Com o servico de averbacao fora do ar a entrega falha (e a mensagem volta a fila), sem insistir sem fim. */
	@Test(timeout = 60000)
	public void averbacaoComOServicoForaDoArFalhaAEntrega() throws Exception {
		String cnpj = "12345678000199";
		ChaveAcesso chave = chaveNova(cnpj, "00007891");
		String proc = procAutorizado(cnpj, chave);
		EMensagemEletronicaPojo me = gravarNotaAutorizada(cnpj, chave, proc);
		XStream xstream = new XStream();
		// XStream refuses to deserialize types that are not permitted; this permits every class
		// under br.com.zenmeren, so the holder and the deliverer below can be built.
		xstream.allowTypesByWildcard(new String[] { "br.com.zenmeren.**" });
		String chaveSerializada = xstream.toXML(chave).replace(ChaveAcesso.class.getName(), "chaveAcesso");
		// The holder and deliverer are deserialized here and called in the test thread, not
		// queued, so the FalhaEntregaException can be caught directly.
		DocumentoFiscal dfe = (DocumentoFiscal) xstream.fromXML("<br.com.zenmeren.dfeholder.impl.SimpleDFeHolder><xmlProc>"
				+ StringEscapeUtils.escapeXml10(proc) + "</xmlProc>" + chaveSerializada + "</br.com.zenmeren.dfeholder.impl.SimpleDFeHolder>");
		EntregadorDFe entregador = (EntregadorDFe) xstream.fromXML("<br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlPamcary>"
				+ campo("USUARIO", "usuario-atm") + campo("SENHA", "senha-atm") + campo("COD_ATM", "COD123")
				+ "</br.com.zenmeren.me.compartilhamento.impl.EntregadorXmlPamcary>");
		// Opening and closing a socket on an ephemeral port yields a port number with nothing
		// listening on it, so the averbacao call finds no service.
		ServerSocket semServico = new ServerSocket(0);
		semServico.close();
		System.setProperty("averbacao.endereco", "http://localhost:" + semServico.getLocalPort() + "/");
		try {
			entregador.entregar(dfe, null, null);
			fail("a averbacao sem o servico nao pode dar a entrega por feita");
		} catch (FalhaEntregaException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("WEB-SERVICE"));
		} finally {
			// The property is restored to the running server rather than cleared, because later
			// tests depend on it through the queue.
			System.setProperty("averbacao.endereco", averbacao.getEndereco());
			EntityManager em = JpaDaoImplJse.openCurrentEntityManager();
			em.getTransaction().begin();
			em.remove(em.find(me.getClass(), me.getId()));
			em.getTransaction().commit();
			JpaDaoImplJse.closeCurrentEntityManager();
		}
	}

	/**
	 * Sintra: a carta de correcao do CT-e nao vai para a vaga do cancelamento (CNH_XMLSEQ 3) da chave na CNHXML.
	 */
	@Test
	public void sintraNaoGravaACartaDeCorrecaoComoCancelamento() throws Exception {
		String chave = "35261211222333000181570010000007891000007890";
		// A new SQLite file per run; the deliverer reaches it through the transacao.SINTRA.url
		// property.
		String url = "jdbc:sqlite:" + File.createTempFile("sintra", ".db").getAbsolutePath();
		try (Connection banco = DriverManager.getConnection(url); Statement sql = banco.createStatement()) {
			// CNHCAD gets one row with the key and CNHXML starts empty, so any CNHXML row with
			// CNH_XMLSEQ 3 can only come from this delivery.
			sql.execute("CREATE TABLE CNHCAD (CNH_EMPCOD INTEGER, CNH_TIP TEXT, CNH_USUNOM TEXT, CNH_NUMCON INTEGER, CNH_CTECHA TEXT,"
					+ " CNH_CTESTA INTEGER, CNH_CTEPRO TEXT, CNH_CTELOT TEXT, CNH_SERCNH INTEGER)");
			sql.execute("CREATE TABLE CNHXML (CNH_EMPCOD INTEGER, CNH_TIP TEXT, CNH_USUNOM TEXT, CNH_NUMCON INTEGER, CNH_XMLSEQ INTEGER,"
					+ " CNH_XMLSIT TEXT, CNH_XMLUSU TEXT, CNH_XMLDAT DATE, CNH_XMLTXT TEXT)");
			sql.execute("INSERT INTO CNHCAD VALUES (1, 'C', 'OOBJ', 789, '" + chave + "', 100, '', '', 1)");
		}
		EEventoDFe cce = new EEventoCTe();
		cce.setXmlEvento("<procEventoCTe xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"2.00\"><eventoCTe versao=\"2.00\"><infEvento>"
				+ "<chCTe>" + chave + "</chCTe><tpEvento>110110</tpEvento><nSeqEvento>1</nSeqEvento></infEvento></eventoCTe></procEventoCTe>");
		// The proxy answers getXmlProc with the event XML, getEventos with a single adapted event,
		// and every other method with null. Any other method with a primitive return type would
		// throw when called.
		DFeHolder cte = (DFeHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DFeHolder.class },
				(proxy, metodo, args) -> "getXmlProc".equals(metodo.getName()) ? cce.getXmlEvento()
						: "getEventos".equals(metodo.getName()) ? Collections.singleton(new EEventoDFeHolderAdapter(cce)) : null);
		System.setProperty("transacao.SINTRA.url", url);
		try {
			new EntregadorXmlSintra().entregar(cte, null, null);
		} finally {
			// Cleared in finally so the SQLite URL does not leak into other tests.
			System.clearProperty("transacao.SINTRA.url");
		}

		try (Connection banco = DriverManager.getConnection(url); Statement sql = banco.createStatement();
				ResultSet cancelamentos = sql.executeQuery("SELECT COUNT(*) FROM CNHXML WHERE CNH_XMLSEQ = 3")) {
			// The delivery must have written no row with CNH_XMLSEQ 3.
			assertEquals(0, cancelamentos.getInt(1));
		}
	}

	/** Com o conversor de evento configurado, o evento vai convertido, nao o seu proc. */
	@Test
	public void eventoVaiPeloConversorDeEvento() throws Exception {
		EEventoDFe cce = new EEventoCTe();
		cce.setXmlEvento("<procEventoCTe><tpEvento>110110</tpEvento></procEventoCTe>");
		DFeHolder cte = (DFeHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DFeHolder.class },
				(proxy, metodo, args) -> "getXmlProc".equals(metodo.getName()) ? cce.getXmlEvento()
						: "getEventos".equals(metodo.getName()) ? Collections.singleton(new EEventoDFeHolderAdapter(cce)) : null);
		List<String> eventos = new CopyOnWriteArrayList<String>();
		// The anonymous subclass records each XML that reaches entregarEventoImpl.
		EntregadorXmlDummy entregador = new EntregadorXmlDummy() {
			@Override
			protected void entregarEventoImpl(String xmlEvento, String nomeArquivoRenomeado) {
				eventos.add(xmlEvento);
			}
		};
		// The converter proxy returns "<eventoConvertido/>" for every method called on it.
		entregador.setConversorEvento((ConversorProcDFe) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ConversorProcDFe.class }, (proxy, metodo, args) -> "<eventoConvertido/>"));
		entregador.entregar(cte, null, null);
		// A list holding only the converted text shows the event went through the converter
		// exactly once and the raw proc was not delivered.
		assertEquals(Collections.singletonList("<eventoConvertido/>"), eventos);
	}

	/**
	 * O campo do entregador serializado em que ficou o valor de uma configuracao (COMPARTILHAMENTO_LASA_*,
	 * COMPARTILHAMENTO_PAMCARY_*), com o nome como o XStream o escreve.
	 */
	private static String campo(String nomeCampo, String valor) {
		// Each underscore is doubled, so USER_WS_LASA becomes the element USER__WS__LASA; the
		// value is XML-escaped.
		String elemento = nomeCampo.replace("_", "__");
		return "<" + elemento + ">" + StringEscapeUtils.escapeXml10(valor) + "</" + elemento + ">";
	}

	/** Chave de NF-e do emitente com um numero novo a cada execucao e o codigo numerico dado. */
	private static ChaveAcesso chaveNova(String cnpj, String codigoNumerico) throws Exception {
		// Builds the 43 digits that precede the check digit: 6 fixed digits, the 14-digit CNPJ,
		// 55, 001, a 9-digit number, 1 and the given 8-digit code. The number is System.nanoTime()
		// % 1000000000 padded to 9 digits, so nanoTime ending in 000123456 gives 000123456.
		// calculaDigitoVerificador supplies the 44th digit.
		String semDv = "35" + "2612" + cnpj + "55" + "001" + String.format("%09d", System.nanoTime() % 1000000000L) + "1" + codigoNumerico;
		return new ChaveAcesso(semDv + ChaveAcesso.calculaDigitoVerificador(semDv));
	}

	private static String procAutorizado(String cnpj, ChaveAcesso chave) {
		// The key goes into both the infNFe Id and protNFe's chNFe, with cStat 100.
		return "<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe Id=\"NFe" + chave.getNoMask()
				+ "\" versao=\"4.00\"><emit><CNPJ>" + cnpj + "</CNPJ></emit></infNFe></NFe><protNFe versao=\"4.00\"><infProt><chNFe>"
				+ chave.getNoMask() + "</chNFe><cStat>100</cStat></infProt></protNFe></nfeProc>";
	}

	/** Grava a NF-e autorizada do emitente, como o motor a deixa na base antes da entrega. */
	private static EMensagemEletronicaPojo gravarNotaAutorizada(String cnpj, ChaveAcesso chave, String proc) throws Exception {
		EMensagemEletronicaPojo me = EMensagemEletronicaPojo.newMensagemEletronica(MODELO_ME.NFE);
		me.setTipoEmissao(TIPO_EMISSAO.SEFAZ_NORMAL);
		me.setXmlVigente(proc);
		// The environment comes from EmpresaConfig for this CNPJ rather than being fixed.
		me.setAmbiente(EmpresaConfig.getAmbiente(new UCpfCnpj(cnpj)));
		me.setUfReceptora(UF.SAO_PAULO);
		me.setVersao("4.00");
		me.setChaveAcesso(chave);
		me.setCnpjEmit(new UCpfCnpj(cnpj));
		me.setDataEmissao(new Date());
		me.setMunicipio("SAO PAULO");
		// The document number has at most 9 digits (up to 999999999), so the cast to int cannot
		// overflow.
		me.setNumrDocumentoFiscal((int) chave.getNumrDocFiscal());
		me.setRazaoSocialEmit("EMITENTE TESTE");
		me.setSerie(1);
		NLoteME.getInstance().getDaoService().incluir(me);
		// The current entity manager is closed after the insert; callers open a new one for their
		// queries and cleanup.
		JpaDaoImplJse.closeCurrentEntityManager();
		return me;
	}
}
