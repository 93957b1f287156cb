/*
 * Runs CF-e SAT traffic through the peripheral side with the MOCK library and a central server
 * started in the same JVM. processar picks the first converter that recognises a message and puts
 * the SAT envelope on oobj_cfe_sat_entrada, where the consumer started in the class setup takes
 * it. It then returns the reply read from oobj_nfe_respostas_MTP, and gerarArquivo turns that
 * reply into the ERP file. Messages forwarded to the central are read through the motorcentral
 * mechanism, and notificarCentral re-enqueues one locally before the central database is polled.
 * All tests share the static server, converters and configuration set up once for the class.
 */
package br.com.zenmeren.me.processamento.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dll.DLL;
import br.com.zenmeren.dll.DLLUtil;
import br.com.zenmeren.dll.lib.integradormfe.INTEGRADOR_KEYS;
import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.negocio.NCFeSAT;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.entidade.envelope.sat.COMANDO_SAT;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeSat;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EEnvelopeReimpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.MensagemCruaXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeCFeSatXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeRetornoSatXmlBind;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.reimpressao.ConsumidorTransmissorDeReimpressao;
import br.com.zenmeren.me.recepcao.sat.ConversorCFeSatEnvio;
import br.com.zenmeren.me.recepcao.txt.ConversorReimpressaoTxtCfe;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.sat.GeradorRespostaCancelamentoSATHttp;
import br.com.zenmeren.me.retorno.sat.GeradorRespostaSAT;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig.ME_KEYS;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.FilaFactory;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.Message;
import javax.jms.TextMessage;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CF-e SAT com HABILITAR_INTEGRACAO_SAT e DLL_INTEGRACAO_SAT=MOCK: o arquivo do ERP passa pelos conversores
 * do leiaute SAT, pela fila oobj_cfe_sat_entrada e pelo simulador, e a resposta vira arquivo pelo GeradorRespostaSAT;
 * a notificacao chega ao motor central (ConsumidorCFeSatNotificacao grava no banco) e o ProcessadorMFeSat fala com o
 * Integrador MF-e por arquivos. O broker local (uma vez por JVM) nao e parado aqui.
 */
public class IntegracaoSatMockTest {

	/**
	 * A one-item sale of 10.00 paid with 10.00. Its emitter CNPJ is the one used for the print
	 * selector, and each test sends it under a different file name.
	 */
	private static final String VENDA = "<CFe><infCFe versaoDadosEnt=\"0.07\"><ide><CNPJ>16716114000172</CNPJ>"
			+ "<signAC>SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT</signAC><numeroCaixa>001</numeroCaixa></ide>"
			+ "<emit><CNPJ>08723218000186</CNPJ><IE>111111111111</IE><indRatISSQN>N</indRatISSQN></emit><dest><CPF>67268687150</CPF></dest>"
			+ "<det nItem=\"1\"><prod><cProd>1</cProd><xProd>CAFE</xProd><NCM>09012100</NCM><CFOP>5102</CFOP><uCom>UN</uCom><qCom>1.0000</qCom>"
			+ "<vUnCom>10.00</vUnCom><indRegra>A</indRegra></prod><imposto><ICMS><ICMS00><Orig>0</Orig><CST>00</CST><pICMS>18.00</pICMS></ICMS00></ICMS>"
			+ "<PIS><PISAliq><CST>01</CST><vBC>10.00</vBC><pPIS>0.0165</pPIS></PISAliq></PIS>"
			+ "<COFINS><COFINSAliq><CST>01</CST><vBC>10.00</vBC><pCOFINS>0.0760</pCOFINS></COFINSAliq></COFINS></imposto></det><total/>"
			+ "<pgto><MP><cMP>01</cMP><vMP>10.00</vMP></MP></pgto></infCFe></CFe>";

	/**
	 * Started once for the class on port 0 with path /nfe-motor-bus and user periferico; the same
	 * URL and credentials are then written into MTPConfig.
	 */
	private static ServidorCentral central;

	private static File pastaCFe;

	/**
	 * Filled once in the class setup, in the order getConversoresPorModelo lists them; that order
	 * decides which converter processar picks when more than one recognises a message.
	 */
	private static final List<Conversor> CONVERSORES = new ArrayList<Conversor>();

	@BeforeClass
	public static void iniciar() throws Exception {
		File raiz = Files.createTempDirectory("sat-mock").toFile();
		// The root folder is set before the queue is initialised, and the central server is
		// started before its URL goes into the configuration.
		MTPConfig.setPastaRaiz(raiz);
		InicializacaoFila.inicializarFila();
		central = new ServidorCentral(0, "/nfe-motor-bus", "periferico", "segredo");
		central.iniciar();
		MTPConfig config = MTPConfig.getInstancePadrao();
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		config.setProperty(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:" + central.getPorta() + "/nfe-motor-bus");
		config.setProperty(MTPConfig.MTP_KEYS.HTTP_USUARIO, "periferico");
		config.setProperty(MTPConfig.MTP_KEYS.HTTP_SENHA, "segredo");
		pastaCFe = new File(raiz, "cfe-emitidos");
		config.setProperty(ME_KEYS.HABILITAR_INTEGRACAO_SAT, true);
		config.setProperty(ME_KEYS.DLL_INTEGRACAO_SAT, "MOCK");
		config.setProperty(ME_KEYS.CODIGO_ATIVACAO_SAT, SatDLLMock.COD_ATIVACAO);
		config.setProperty(ME_KEYS.PASTA_BASE_GRAVA_CFE_EMITIDO, pastaCFe.getAbsolutePath());
		config.setProperty(ME_KEYS.SEPARAR_CFE_POR_DATA, false);

		// como MotorPerifericoMain.configurarIntegracao (adicionarConversores) e iniciarIntegracaoSAT
		for (String nome : LAYOUT_INTEGRACAO.getConversoresPorModelo(MODELO_ME.SAT_CFE)) {
			try {
				// Converters that expose a static getInstance(Element) are obtained through it
				// with a null element; when that method is missing, the no-argument constructor is
				// used instead.
				CONVERSORES.add((Conversor) Class.forName(nome).getDeclaredMethod("getInstance", Element.class)
						.invoke(null, new Object[] { null }));
			} catch (NoSuchMethodException e) {
				CONVERSORES.add((Conversor) Class.forName(nome).newInstance());
			}
		}
		// DLL_INTEGRACAO_SAT was set to MOCK above, so this resolves to DLL.MOCK.
		DLL dll = DLL.valueOf(config.getString(ME_KEYS.DLL_INTEGRACAO_SAT));
		SQLiteServer.inicializarDB(raiz.getPath());
		// Temporary library files left by earlier loads are removed before fresh ones are created.
		DLLUtil.deleteDLLTempFilesFromPreviousLoads(dll);
		DLLUtil.createDLLTempFiles(dll);
		// Started last, after the database and the library files are in place.
		new ConsumidorCFeSatRecepcao(new ControleNumeroSessoes(), config.getString(ME_KEYS.CODIGO_ATIVACAO_SAT),
				dll, true, raiz, false).start();
	}

	@AfterClass
	public static void parar() {
		central.parar();
	}

	/** Como ControleMotorPeriferico: o primeiro conversor que reconhece converte; o envelope SAT vai a fila de entrada. */
	private static EMensagemCrua processar(String nome, String conteudo) throws Exception {
		EMensagemCrua msg = mensagem(nome, conteudo);
		Conversor escolhido = null;
		for (Conversor conv : CONVERSORES) {
			if (conv.reconhece(msg)) {
				escolhido = conv;
				break;
			}
		}
		assertNotNull("conversor para " + nome, escolhido);
		// The cast relies on CONVERSORES holding only the converters listed for MODELO_ME.SAT_CFE.
		EEnvelopeSat envelope = (EEnvelopeSat) escolhido.converter(msg);
		new EnfileiradorInsistente("oobj_cfe_sat_entrada").enfileirar(EnvelopeCFeSatXmlBind.bind(envelope));

		// The reply consumer waits up to 30 seconds and is closed in every case; a null result
		// fails the assert before any unbinding.
		Consumidor respostas = FilaFactory.getInstance().getConsumidor("oobj_nfe_respostas_MTP", true);
		try {
			TextMessage resposta = (TextMessage) respostas.consumir(30000);
			assertNotNull("resposta de " + nome, resposta);
			return MensagemCruaXmlBind.unbind(resposta.getText());
		} finally {
			respostas.fechar();
		}
	}

	private static EMensagemCrua mensagem(String nome, String conteudo) {
		EMensagemCrua msg = new EMensagemCrua();
		msg.setMetaMensagem(new EMetaMensagem());
		msg.getMetaMensagem().setNome(nome);
		msg.setConteudo(conteudo);
		msg.setDirecao(EMensagemCrua.DIRECAO.ENTRADA);
		return msg;
	}

	/** Como RetornoMainBureau: o primeiro gerador de CF-e que reconhece a resposta escreve o arquivo. */
	private static String gerarArquivo(EMensagemCrua resposta) throws Exception {
		// GeradorRespostaSAT is tried before GeradorRespostaCancelamentoSATHttp; the chosen
		// generator must produce exactly one file, and that file's content is returned.
		for (GeradorRespostas gerador : new GeradorRespostas[] { new GeradorRespostaSAT(), new GeradorRespostaCancelamentoSATHttp() }) {
			if (gerador.reconhece(resposta)) {
				List<EMensagemCrua> arquivos = gerador.gerarResposta(resposta);
				assertEquals(1, arquivos.size());
				return arquivos.get(0).getConteudo();
			}
		}
		throw new AssertionError("sem gerador para " + resposta.getMetaMensagem().getNome());
	}

	private static Message consumir(String mecanismo, String fila) throws Exception {
		return consumir(mecanismo, fila, null, 30000);
	}

	private static Message consumir(String mecanismo, String fila, String seletor, long espera) throws Exception {
		// A null mechanism uses the default factory and any other value uses the named one, such
		// as motorcentral for the central server's queues; a null selector takes any message.
		Consumidor consumidor = (mecanismo == null ? FilaFactory.getInstance() : FilaFactory.getInstance(mecanismo))
				.getConsumidor(fila, true, seletor);
		try {
			// The drain loop in the first test stops on a null result, so a wait that ends with no
			// message yields null here.
			return consumidor.consumir(espera);
		} finally {
			consumidor.fechar();
		}
	}

	@Test
	public void vendaECancelamentosXmlETxtPassamPeloSatEViramArquivoDeResposta() throws Exception {
		// The generated reply file is unbound back into an envelope to check its success flag, its
		// command and the stored XML named after the consult key.
		EMensagemCrua respostaVenda = processar("cfe-1001.xml", VENDA);
		EEnvelopeRetornoSAT venda = EnvelopeRetornoSatXmlBind.unbind(gerarArquivo(respostaVenda));
		assertTrue(venda.isSucesso());
		assertEquals(COMANDO_SAT.ENVIAR_VENDA, venda.getComando());
		assertTrue(new File(pastaCFe, "autorizados/" + venda.getChaveConsulta() + ".xml").isFile());
		// com o seletor do consumidor de impressao do periferico (MotorPerifericoMain)
		String seletor = MTPConfig.montarMessageSelectorComIdPerifericoObrigatorio(new UCpfCnpj[] { new UCpfCnpj("08723218000186") }, true);
		// The selector covers the emitter CNPJ of VENDA and is built the same way
		// MotorPerifericoMain builds it.
		assertNotNull("impressao", consumir(null, "oobj_nfe_impressao_MTP", seletor, 30000));
		// a reimpressao (impressao-cfe-N.txt, como o ControleMotorPeriferico a enfileira) sai do banco local
		while (consumir(null, "oobj_nfe_impressao_MTP", seletor, 1000) != null) {
			// as impressoes dos outros testes
		}
		// With the queue drained, the next print message under the selector can only come from the
		// reprint request below.
		new ConsumidorTransmissorDeReimpressao().start();
		// The TXT request carries the consult key without its first three characters; the
		// converted envelope is bound and put on oobj_reimpressao_MTP.
		new EnfileiradorInsistente("oobj_reimpressao_MTP").enfileirar(EEnvelopeReimpressaoXmlBind.bind(ConversorReimpressaoTxtCfe
				.getInstance(null).converter(mensagem("impressao-cfe-1.txt", venda.getChaveConsulta().substring(3)))));
		assertNotNull("reimpressao", consumir(null, "oobj_nfe_impressao_MTP", seletor, 30000));
		assertNotNull("notificacao no central", consumir("motorcentral", "oobj_cfe_sat_notificacao"));

		// chCanc takes the full consult key returned for the sale.
		String cancelamento = "<CFeCanc><infCFe chCanc=\"" + venda.getChaveConsulta() + "\"><ide><CNPJ>16716114000172</CNPJ>"
				+ "<signAC>SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT</signAC><numeroCaixa>001</numeroCaixa></ide>"
				+ "<emit/><dest/><total/></infCFe></CFeCanc>";
		EEnvelopeRetornoSAT canc = EnvelopeRetornoSatXmlBind.unbind(gerarArquivo(processar("cfecanc-1002.xml", cancelamento)));
		assertTrue(canc.isSucesso());
		assertEquals(COMANDO_SAT.CANCELAR_ULTIMA_VENDA, canc.getComando());
		assertNotNull("notificacao do cancelamento", consumir("motorcentral", "oobj_cfe_sat_notificacao"));

		// The event lines are pipe-separated and each ends in a newline; the B line carries the
		// key without its first three characters.
		String txt = "EVENTO|1|\nA|1.00|1|\nB|35|2|" + venda.getChaveConsulta().substring(3) + "|20261212120000|110111|1|1.00|\n"
				+ "B02|08723218000186|\nD|1|67268687150|\n";
		EMensagemCrua respostaTxt = processar("loteevento-1003.txt", txt);
		EEnvelopeRetornoSAT cancTxt = EnvelopeRetornoSatXmlBind.unbind(respostaTxt.getConteudo());
		assertTrue(cancTxt.isSucesso());
		assertEquals(COMANDO_SAT.CANCELAR_ULTIMA_VENDA, cancTxt.getComando());
		assertTrue(gerarArquivo(respostaTxt).startsWith("RETEVENTO|"));
		// The cancelled CF-e XML is expected under cancelados, named after the key from the TXT
		// reply.
		assertTrue(new File(pastaCFe, "cancelados/" + cancTxt.getChaveConsulta() + ".xml").isFile());
	}

	private static String chave(EMensagemCrua resposta) throws Exception {
		return EnvelopeRetornoSatXmlBind.unbind(resposta.getConteudo()).getChaveConsulta();
	}

	/** A notificacao que o periferico transmitiu ao central vai a fila oobj_cfe_sat_notificacao do motor central. */
	private static void notificarCentral() throws Exception {
		// Reads the notification the central received, through the motorcentral mechanism, and
		// puts its text on the queue of the same name through the default mechanism.
		TextMessage notificacao = (TextMessage) consumir("motorcentral", "oobj_cfe_sat_notificacao");
		assertNotNull(notificacao);
		new EnfileiradorInsistente("oobj_cfe_sat_notificacao").enfileirar(notificacao.getText());
	}

	/** Espera o CF-e da chave chegar ao banco do central com a situacao dada; devolve a ultima lida. */
	private static String esperarSituacao(String chave, String esperada) throws Exception {
		// Polls every 200 ms for at most 150 rounds, about 30 seconds, and returns the last status
		// read, or null when no CFe row has the key. Closing the entity manager each round makes
		// every query go through a new one.
		String lida = null;
		for (int i = 0; i < 150 && !esperada.equals(lida); i++) {
			Thread.sleep(200);
			JpaDaoImplJse.closeCurrentEntityManager();
			List<?> status = new NCFeSAT().getDaoService().executarJpaql(
					"select bean.statusDFe from CFe bean where bean.chaveAcesso = :chave",
					Collections.<String, Object> singletonMap("chave", chave)).getList();
			lida = status.isEmpty() ? null : String.valueOf(status.get(0));
		}
		return lida;
	}

	@Test
	public void notificacoesDeVendaECancelamentoSaoGravadasNoCentral() throws Exception {
		// o banco do central, como o programa do servidor o cria
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		// Started only after the JPA factory above has been created.
		new ConsumidorCFeSatNotificacao().start();
		String chave = chave(processar("cfe-2001.xml", VENDA));
		notificarCentral();
		// The central database holds the key without the first three characters of the consult
		// key.
		assertEquals("AUTORIZADA", esperarSituacao(chave.substring(3), "AUTORIZADA"));

		processar("cfecanc-2002.xml", "<CFeCanc><infCFe chCanc=\"" + chave + "\"><ide><CNPJ>16716114000172</CNPJ>"
				+ "<signAC>SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT</signAC><numeroCaixa>001</numeroCaixa></ide>"
				+ "<emit/><dest/><total/></infCFe></CFeCanc>");
		notificarCentral();
		assertEquals("CANCELADA", esperarSituacao(chave.substring(3), "CANCELADA"));
	}

	/** O Integrador MF-e (programa do fisco, fora do motor) em forma simples: responde os comandos pela DLL.MOCK. */
	private static Thread integrador(final File entrada, final File saida) {
		// Loops until interrupted. Every 100 ms it reads each .xml command in entrada and deletes
		// it, then takes the session from Identificador/Valor and the dadosVenda parameter. It
		// writes resposta-<session>.xml to saida with code AP and the result of
		// SatDLLMock.enviarDadosVenda.
		Thread thread = new Thread("integrador-mfe") {
			@Override
			public void run() {
				SatDLLMock sat = new SatDLLMock();
				while (!isInterrupted()) {
					File[] comandos = entrada.listFiles((pasta, nome) -> nome.endsWith(".xml"));
					// listFiles returns null when the folder cannot be listed, and that round then
					// handles no commands.
					for (File comando : comandos == null ? new File[0] : comandos) {
						try {
							Element raiz = DocumentHelper.parseText(new String(Files.readAllBytes(comando.toPath()), "UTF-8")).getRootElement();
							// The command is deleted before the reply is built, so a later round
							// does not answer it again.
							comando.delete();
							String sessao = raiz.element("Identificador").elementText("Valor");
							String dados = null;
							for (Object p : raiz.element("Componente").element("Metodo").element("Parametros").elements()) {
								if ("dadosVenda".equals(((Element) p).elementText("Nome"))) {
									dados = ((Element) p).elementText("Valor");
								}
							}
							Element resposta = DocumentHelper.createElement("Integrador");
							resposta.addElement("Identificador").addElement("Valor").setText(sessao);
							resposta.addElement("IntegradorResposta").addElement("Codigo").setText("AP");
							resposta.addElement("Resposta").addElement("retorno").setText(sat.enviarDadosVenda(Integer.parseInt(sessao),
									SatDLLMock.COD_ATIVACAO, dados.getBytes("UTF-8")));
							Files.write(new File(saida, "resposta-" + sessao + ".xml").toPath(), resposta.asXML().getBytes("UTF-8"));
						} catch (Exception e) {
							// Any failure ends the thread with an unchecked exception instead of
							// retrying.
							throw new IllegalStateException(e);
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// An interrupt during the sleep ends the thread; an interrupt that arrives
						// between sleeps is caught by the loop condition.
						return;
					}
				}
			}
		};
		// Marked as a daemon, so a thread left running cannot keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Test
	public void vendaPeloIntegradorMFe() throws Exception {
		File entrada = Files.createTempDirectory("mfe-entrada").toFile();
		File saida = Files.createTempDirectory("mfe-saida").toFile();
		MTPConfig config = MTPConfig.getInstancePadrao();
		// These are the same folders the integrator thread watches for commands and writes replies
		// to.
		config.setProperty(INTEGRADOR_KEYS.MFE_INTEGRADOR_INPUT_DIR, entrada.getAbsolutePath());
		config.setProperty(INTEGRADOR_KEYS.MFE_INTEGRADOR_OUTPUT_DIR, saida.getAbsolutePath());
		Thread integrador = integrador(entrada, saida);
		try {
			ProcessadorMFeSat processador = new ProcessadorMFeSat(new ControleNumeroSessoes(), SatDLLMock.COD_ATIVACAO, true,
					entrada.getParentFile());
			EMensagemCrua msg = new EMensagemCrua();
			msg.setMetaMensagem(new EMetaMensagem());
			msg.getMetaMensagem().setNome("cfe-3001.xml");
			msg.setConteudo(VENDA);
			// The reply then arrives on oobj_nfe_respostas_MTP as a raw message whose content is
			// the SAT return envelope.
			processador.processar(ConversorCFeSatEnvio.getInstance(null).converter(msg));

			TextMessage resposta = (TextMessage) consumir(null, "oobj_nfe_respostas_MTP");
			EEnvelopeRetornoSAT venda = EnvelopeRetornoSatXmlBind.unbind(MensagemCruaXmlBind.unbind(resposta.getText()).getConteudo());
			assertTrue(venda.isSucesso());
			assertEquals(COMANDO_SAT.ENVIAR_VENDA, venda.getComando());
			assertNotNull("notificacao no central", consumir("motorcentral", "oobj_cfe_sat_notificacao"));
		} finally {
			// Interrupted in finally, so the integrator stops even when an assert fails.
			integrador.interrupt();
		}
	}
}
