/*
 * Starts the peripheral's queues against a local central server and checks each route end to end.
 * Each test either drops a file in the input folder or queues a message directly, then waits for
 * the result at the central, in a local queue or in a file. Setup builds a temporary root, the
 * SQLite database, the central with user and password, the input and output folders and the
 * configuration, then the controller with its converters and handlers, the internalizer, the
 * rejected and recurring-event re-queuers, and a daemon consumer that copies local responses into
 * respostasLocais. All tests share this state, so each uses its own number, 301 to 308, to find
 * its messages.
 */
package br.com.zenmeren.me.controle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EKillDFe;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeKillDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.localdatabase.repository.ResultadoSATRepository;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeKillDFeXmlBind;
import br.com.zenmeren.me.internalizacao.InternalizacaoLoteTest;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.EnfileiraRespostaEventoRecorrenteValidacaoExceptionHandler;
import br.com.zenmeren.me.recepcao.EnfileiraRespostaValidacaoExceptionHandler;
import br.com.zenmeren.me.recepcao.EnfileiraRespostaValidacaoExceptionHandlerBureau;
import br.com.zenmeren.me.recepcao.EntregadorRespostaVendaDuplicadaHandler;
import br.com.zenmeren.me.processamento.sat.SatDLLMock;
import br.com.zenmeren.me.recepcao.txt.ConversorReimpressaoTxt;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.me.util.PerifericoFactory;
import br.com.zenmeren.me.util.PreferenciasLocalizadorCertCliente;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import oobj.nfe.util.LocalizadorCertCliente;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * As filas que o ControleMotorPeriferico.startFilas e o MotorPerifericoMain.configurarIntegracao poem no ar, com os
 * tratadores que o MotorPerifericoMain lhe passa e o central local: o lote em contingencia, os transmissores de
 * reimpressao, de kill e de reemissao, a mensagem rejeitada, o evento recorrente e a venda duplicada.
 */
public class ControlePerifericoFilasTest
{
	private static final String CNPJ = "11222333000181";

	/**
	 * Chave da NF-e do InternalizacaoLoteTest.LOTE ate o tpEmis (sem o cNF e o digito): uf, ano e mes, CNPJ, modelo, serie
	 * e numero.
	 */
	private static String prefixoChave(int numero, int tpEmis)
	{
		// For numero 301 and tpEmis 5 this gives 352612, the CNPJ, 55001, 000000301 and 5; the
		// number is zero-padded to nine digits, and cNF and the check digit are left off so the
		// prefix matches whatever the lot produced.
		return String.format("352612%s55001%09d%d", CNPJ, numero, tpEmis);
	}

	private static ServidorCentral central;

	/**
	 * Tests start most flows by writing files here through deixarNaEntrada.
	 */
	private static File entrada;

	/**
	 * Its path with Copia appended also names the folder the duplicate-sale handler reads from.
	 */
	private static File saida;

	/**
	 * O que chega a fila local de respostas (a impressao previa da contingencia e as respostas de rejeicao).
	 */
	private static final BlockingQueue<String> respostasLocais = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void iniciar() throws Exception
	{
		File raiz = Files.createTempDirectory("filas-periferico").toFile();
		MTPConfig.setPastaRaiz(raiz);
		new File(raiz, "preferencias-" + CNPJ + ".properties").createNewFile();
		InicializacaoFila.inicializarFila();
		SQLiteServer.inicializarDB(raiz.getPath());
		// Port 0 picks a free port, read back with getPorta; the user and password must match
		// HTTP_USUARIO and HTTP_SENHA set below.
		central = new ServidorCentral(0, "/nfe-motor-bus", "periferico", "segredo");
		central.iniciar();
		entrada = new File(raiz, "entrada");
		saida = new File(raiz, "saida");
		entrada.mkdirs();
		saida.mkdirs();
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:" + central.getPorta() + "/nfe-motor-bus");
		config.setProperty(MTPConfig.MTP_KEYS.HTTP_USUARIO, "periferico");
		config.setProperty(MTPConfig.MTP_KEYS.HTTP_SENHA, "segredo");
		config.setProperty(MTPConfig.MTP_KEYS.PASTA_ENTRADA, entrada.getAbsolutePath());
		config.setProperty(MTPConfig.MTP_KEYS.PASTA_SAIDA, saida.getAbsolutePath());
		config.setProperty("MODULO_ATIVO_EMISSAO_NFE", "true");
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		FactoryUtil.setup(new PerifericoFactory());
		FactoryUtil.getFactory().set(LocalizadorCertCliente.class, new PreferenciasLocalizadorCertCliente());
		config.setProperty(MEConfig.ME_KEYS.HABILITAR_GRAVAR_PROC, "false");
		config.setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");

		// os conversores e os tratadores como o configurarIntegracao os monta
		List<Conversor> conversores = InternalizacaoLoteTest.conversores(LAYOUT_INTEGRACAO.LAYOUT_NFE_XML_OOBJ);
		conversores.add(new ConversorReimpressaoTxt(null));
		// Handlers in argument order: the bureau validation handler, a lambda that does nothing,
		// the recurring-event handler, and the duplicate-sale deliverer writing under saida.
		ControleMotorPeriferico controle = ControleMotorPeriferico.getInstance(conversores,
				new EnfileiraRespostaValidacaoExceptionHandlerBureau(EnfileiraRespostaValidacaoExceptionHandler.METODO_IDENTIFICACAO.ATRIBUTO, null),
				mensagem -> {},
				new EnfileiraRespostaEventoRecorrenteValidacaoExceptionHandler(EnfileiraRespostaValidacaoExceptionHandler.METODO_IDENTIFICACAO.ATRIBUTO, null),
				new EntregadorRespostaVendaDuplicadaHandler(saida.getAbsolutePath()));
		// Started after the controller exists, because the internalizer is handed it.
		InternalizacaoLoteTest.iniciarInternalizador(controle, raiz, entrada, saida);
		EnfileiraMensagemRejeitada.iniciar();
		EnfileiraMensagemEventoRecorrente.iniciar();

		// Each text from oobj_nfe_respostas_MTP goes into respostasLocais; a failure to read it, a
		// non-text message included, is rethrown as IllegalStateException, and the handler returns
		// true after each message it adds.
		Thread respostas = new Thread(new ConsumidorNotificanteBuilder("oobj_nfe_respostas_MTP", null, (fila, mensagem) -> {
			try
			{
				respostasLocais.add(((TextMessage) mensagem).getText());
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			return true;
		}).build(), "teste-respostas-locais");
		respostas.setDaemon(true);
		respostas.start();
	}

	@AfterClass
	public static void parar()
	{
		central.parar();
	}

	/**
	 * A primeira resposta que o central deu com o texto, tirada da fila de respostas do central.
	 */
	private static String respostaDoCentral(String texto) throws Exception
	{
		// Polls the central's response queue for up to 30 seconds, one message per call with a 500
		// ms wait; responses without the text are consumed and dropped, so two tests must not wait
		// on the same text.
		long limite = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < limite)
		{
			for (Map<String, Object> resposta : central.getFilas().consumir("oobj_nfe_respostas", null, 1, 500))
			{
				String conteudo = (String) resposta.get("conteudo");
				if (conteudo.contains(texto))
				{
					return conteudo;
				}
			}
		}
		return null;
	}

	private static String respostaLocal(String texto) throws Exception
	{
		// The 30-second limit applies to each wait for the next response, not in total; responses
		// that do not match are discarded, and null comes back only after 30 seconds with nothing
		// arriving.
		for (String resposta; (resposta = respostasLocais.poll(30, TimeUnit.SECONDS)) != null;)
		{
			if (resposta.contains(texto))
			{
				return resposta;
			}
		}
		return null;
	}

	private static String esperar(Supplier<List<String>> recebidos, String texto) throws Exception
	{
		// 300 rounds of 100 ms, about 30 seconds; the whole list is re-read each round and nothing
		// is consumed.
		for (int i = 0; i < 300; i++)
		{
			for (String recebido : recebidos.get())
			{
				if (recebido.contains(texto))
				{
					return recebido;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void loteEmContingenciaImprimeAntesEChegaAoCentralPelaFilaDeContingencia() throws Exception
	{
		// Lot 301 with tpEmis changed from 1 to 5, and dhCont and xJust inserted after verProc,
		// becomes a contingency lot.
		String lote = InternalizacaoLoteTest.LOTE.replace("NUM", "301").replace("<tpEmis>1</tpEmis>", "<tpEmis>5</tpEmis>")
				.replace("</verProc>", "</verProc><dhCont>2026-12-12T09:00:00-03:00</dhCont><xJust>SEFAZ FORA DO AR NO TESTE DE CONTINGENCIA</xJust>");
		InternalizacaoLoteTest.deixarNaEntrada(entrada, "lote-301.xml", lote);

		// The local pre-print must arrive first; then the central's response with the same key
		// prefix must report AUTORIZADA.
		assertNotNull("impressao previa na fila de respostas", respostaLocal(prefixoChave(301, 5)));
		String resposta = respostaDoCentral(prefixoChave(301, 5));
		assertNotNull("o lote da fila oobj_nfe_contingencia chegou ao central", resposta);
		assertTrue(resposta, resposta.contains("AUTORIZADA"));
	}

	@Test
	public void reimpressaoDeNFeVaiDaFilaLocalAoCentral() throws Exception
	{
		// The first line names the printer and the second holds the NF-e key; the request must
		// appear among the central's pedidos with a reimpressao element.
		InternalizacaoLoteTest.deixarNaEntrada(entrada, "impressao-302.txt",
				"IMPRESSORA|HP-EXPEDICAO\n35261211222333000181550010000001231000001238\n");
		String pedido = esperar(() -> central.getEstado().getPedidos(), "35261211222333000181550010000001231000001238");
		assertNotNull("pedido de reimpressao no central", pedido);
		assertTrue(pedido, pedido.contains("<reimpressao>"));
	}

	@Test
	public void reimpressaoDeCFeDoBancoLocalVaiAFilaDeImpressaoLocal() throws Exception
	{
		String venda = "<CFe><infCFe versaoDadosEnt=\"0.07\"><ide><CNPJ>16716114000172</CNPJ>"
				+ "<signAC>SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT</signAC><numeroCaixa>001</numeroCaixa></ide>"
				+ "<emit><CNPJ>08723218000186</CNPJ><IE>111111111111</IE></emit><det nItem=\"1\"><prod><cProd>1</cProd>"
				+ "<xProd>CAFE</xProd><CFOP>5102</CFOP><uCom>UN</uCom><qCom>1.0000</qCom><vUnCom>10.00</vUnCom><indRegra>A</indRegra>"
				+ "</prod></det><total/><pgto><MP><cMP>01</cMP><vMP>10.00</vMP></MP></pgto></infCFe></CFe>";
		// The SAT mock produces a sale result for session 308; the consult key without its first
		// three characters is the key stored in the local results table and printed below.
		String resultado = new SatDLLMock().enviarDadosVenda(308, SatDLLMock.COD_ATIVACAO, venda.getBytes(StandardCharsets.UTF_8));
		String chave = new EEnvelopeRetornoSAT(resultado).getChaveConsulta().substring(3);
		ResultadoSATRepository.getInstance().inserirResultadoOperacao(308, chave, "308", resultado);
		BlockingQueue<byte[]> impressoes = new LinkedBlockingQueue<byte[]>();
		// The local print queue carries byte arrays in object messages; each is unbound into a
		// print envelope to compare keys.
		Thread impressao = new Thread(new ConsumidorNotificanteBuilder("oobj_nfe_impressao_MTP", null, (fila, mensagem) -> {
			try
			{
				impressoes.add((byte[]) ((ObjectMessage) mensagem).getObject());
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			return true;
		}).build(), "teste-impressao-local");
		impressao.setDaemon(true);
		impressao.start();

		// A reprint file naming the CF-e key stored locally must reach the local print queue
		// within 30 seconds.
		InternalizacaoLoteTest.deixarNaEntrada(entrada, "impressao-308.txt", "IMPRESSORA|HP-CAIXA\n" + chave + "\n");
		byte[] impresso = impressoes.poll(30, TimeUnit.SECONDS);
		assertNotNull("CF-e do banco local na fila de impressao", impresso);
		assertEquals(chave, EnvelopeImpressaoXmlBind.unbind(impresso).getChaveAcesso().getNoMask());
	}

	@Test
	public void killDaFilaLocalChegaAoCentral() throws Exception
	{
		EKillDFe kill = new EKillDFe();
		kill.setId(303L);
		kill.setCnpjEmit(new UCpfCnpj(CNPJ));
		kill.setTipoAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		kill.setAno((short) 26);
		kill.setModelo(MODELO_ME.NFCE);
		kill.setSerie(1);
		kill.setNumero(303);
		kill.setChaveAcessoReferenciada("35261211222333000181650010000003049000003049");
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("lotenfce-303-kill.xml");
		EEnvelopeKillDFe env = new EEnvelopeKillDFe();
		env.setKillDFe(kill);
		env.setMetaMensagem(meta);
		Map<String, Object> props = new HashMap<String, Object>();
		// The unidade property carries the issuer CNPJ alongside the kill envelope.
		props.put("unidade", CNPJ);
		new EnfileiradorInsistente("oobj_kill_nfce_MTP").enfileirar(EnvelopeKillDFeXmlBind.bind(env), props);

		String pedido = esperar(() -> central.getEstado().getPedidos(), "lotenfce-303-kill.xml");
		assertNotNull("kill no central", pedido);
		assertTrue(pedido, pedido.contains("<kill>") && pedido.contains("<chNFeRef>35261211222333000181650010000003049000003049"));
	}

	@Test
	public void loteDaFilaDeReemissaoVoltaAoCentral() throws Exception
	{
		InternalizacaoLoteTest.deixarNaEntrada(entrada, "lote-304.xml", InternalizacaoLoteTest.LOTE.replace("NUM", "304"));
		// Lot 304 is authorized first; its response text then goes unchanged on the reissue queue,
		// and because this call consumed the first response, the second call can only match a new
		// one.
		String resposta = respostaDoCentral(prefixoChave(304, 1));
		assertNotNull("lote autorizado", resposta);

		// o gerador de reemissao poe o lote da resposta, ligado ao xml, na fila local de reemissao
		new EnfileiradorInsistente("oobj_reemissao_nfce_MTP").enfileirar(resposta);
		assertNotNull("lote reemitido chegou ao central", respostaDoCentral(prefixoChave(304, 1)));
	}

	@Test
	public void rejeicaoDeValidacaoVaiAoCentralEVoltaComoResposta() throws Exception
	{
		// An invalid tpAmb of 7 makes validation reject lot 305; the central must record it with
		// 5019, and the rejection response must also reach the local queue.
		InternalizacaoLoteTest.deixarNaEntrada(entrada, "lote-305.xml",
				InternalizacaoLoteTest.LOTE.replace("NUM", "305").replace("<tpAmb>2</tpAmb>", "<tpAmb>7</tpAmb>"));
		String rejeitada = esperar(() -> central.getEstado().getMensagensRejeitadas(), "lote-305.xml");
		assertNotNull("mensagem rejeitada registrada no central", rejeitada);
		assertTrue(rejeitada, rejeitada.contains("5019"));
		assertNotNull("resposta da rejeicao na fila local", respostaLocal("lote-305.xml"));
	}

	/**
	 * O evento que nao chegou ao central (falha de comunicacao, sem excecao de validacao) vai ao tratador de recorrentes,
	 * que responde a falha e o poe na fila oobj_evento_recorrentes, de onde o EnfileiraMensagemEventoRecorrente o devolve
	 * ao controle. A mensagem aqui e um lote: a conversao do evento no leiaute proprio consulta a filial no banco.
	 */
	@Test
	public void mensagemEmRecorrenciaRespondeAFalhaEVoltaAoControle() throws Exception
	{
		EMensagemCrua msg = ControleMotorPerifericoUtil.makeMensagemCrua("lote-307.xml", InternalizacaoLoteTest.LOTE.replace("NUM", "307"),
				new UCpfCnpj(CNPJ));
		// The recurring-event handler is called directly; it answers locally with a text
		// containing recorrencia and re-queues the message, which then reaches the central as lot
		// 307.
		new EnfileiraRespostaEventoRecorrenteValidacaoExceptionHandler(EnfileiraRespostaValidacaoExceptionHandler.METODO_IDENTIFICACAO.ATRIBUTO,
				null).handle(msg);
		String falha = respostaLocal("lote-307.xml");
		assertTrue(falha, falha != null && falha.contains("recorrencia"));
		assertNotNull("devolvida ao controle pela fila oobj_evento_recorrentes", respostaDoCentral(prefixoChave(307, 1)));
	}

	@Test
	public void vendaDuplicadaReentregaARespostaAnteriorDaPastaCopia() throws Exception
	{
		// The copy folder is saida's path with Copia appended, plus a date subfolder; the earlier
		// response stored there is what the handler delivers again.
		File copia = new File(saida.getAbsolutePath() + "Copia", "2026-12-12");
		copia.mkdirs();
		Files.write(new File(copia, "respnfce-306.txt").toPath(), "RESPOSTA|100|AUTORIZADO".getBytes(StandardCharsets.UTF_8));
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome("nfce-306.txt");
		msg.setMetaMensagem(meta);

		new EntregadorRespostaVendaDuplicadaHandler(saida.getAbsolutePath()).handle(msg);
		// A message named nfce-306.txt must produce respNfce-306.txt in saida with the stored
		// content; the delivered name has a capital N, unlike the stored respnfce-306.txt.
		assertEquals("RESPOSTA|100|AUTORIZADO",
				new String(Files.readAllBytes(new File(saida, "respNfce-306.txt").toPath()), StandardCharsets.UTF_8));
	}
}
