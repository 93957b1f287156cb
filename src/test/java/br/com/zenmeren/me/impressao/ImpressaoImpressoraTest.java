package br.com.zenmeren.me.impressao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.impressao.NomeAPIImpressao;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.WrappersVersaoTest;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoEmLoteCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLoteImpressao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoLoteCCe;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MotorUtil;
import br.com.zenmeren.me.util.ReimpressaoMeUtil;
import br.com.zenmeren.util.fila.Consumidor;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.FilaFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.jms.Message;
import javax.jms.TextMessage;
import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.utils.core.dao.jpa.jse.JpaDaoImplJse;

/**
 * O envelope de impressao de uma NF-e autorizada, tirado da fila pelos consumidores que o ImpressaoMainBureau inicia
 * (como o MotorPerifericoMain na instancia que faz impressao), vira o DANFE enviado a impressora IMPRESSORA_NORMAL. Sem
 * impressora no CI, a impressora e o servico de impressao em PostScript do JDK (um StreamPrintService que escreve
 * num buffer), dado pelo PrintServiceLookup por um provedor registrado no teste.
 */
public class ImpressaoImpressoraTest {

	private static final String CHAVE = "35261211222333000181550010000001231000001238";
	private static final String CHAVE_2 = "35261211222333000181550010000001241000001243";
	private static final String CHAVE_3 = "35261211222333000181550010000001251000001259";

	private static final ByteArrayOutputStream impresso = new ByteArrayOutputStream();

	private static StreamPrintService impressora;

	@BeforeClass
	public static void registrarImpressora() {
		impressora = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
				DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(impresso);
		assertTrue(PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
			@Override
			public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
				return getPrintServices();
			}

			@Override
			public PrintService[] getPrintServices() {
				return new PrintService[] { impressora };
			}

			@Override
			public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
				return new MultiDocPrintService[0];
			}

			@Override
			public PrintService getDefaultPrintService() {
				return impressora;
			}
		}));
	}

	@Test
	public void danfeDoEnvelopeDaFilaEnviadoAImpressoraConfigurada() throws Exception {
		impresso.reset();
		MTPConfig.setPastaRaiz(Files.createTempDirectory("impressora").toFile());
		InicializacaoFila.inicializarFila();
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTPConfig.MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO, "true");
		config.setProperty(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL, impressora.getName());
		config.setProperty(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL_COPIAS, "1");
		new ImpressaoMainBureau().iniciarPeriferico("teste_impressora", "teste_impressora_generica", null,
				"teste_impressora_cancelamento");

		new EnfileiradorInsistente("teste_impressora").enfileirar(EnvelopeImpressaoXmlBind.bind(ImpressaoPdfTest.envelopeNFe(CHAVE)));

		String postscript = esperarImpressao();
		assertTrue("DANFE enviado a impressora: " + postscript.length() + " bytes", postscript.contains("%%EOF"));
		assertEquals("%!PS", postscript.substring(0, 4));
	}

	/** O que chegou a impressora, esperando ate 30 s o fim do PostScript. */
	private static String esperarImpressao() throws Exception {
		for (int i = 0; i < 300 && !impresso.toString("ISO-8859-1").contains("%%EOF"); i++) {
			Thread.sleep(100);
		}
		return impresso.toString("ISO-8859-1");
	}

	/**
	 * O config-impressao.xml do README (impressora normal sem nome) leva o DANFE a impressora padrao da maquina, a do
	 * provedor do teste quando a maquina nao tem outra.
	 */
	@Test
	public void impressoraNormalSemNomeUsaAImpressoraPadrao() throws Exception {
		assumeTrue("a maquina tem impressora padrao propria", PrintServiceLookup.lookupDefaultPrintService() == impressora);
		impresso.reset();
		File pasta = Files.createTempDirectory("impressora-padrao").toFile();
		MTPConfig.setPastaRaiz(pasta);
		InicializacaoFila.inicializarFila();
		File pdf = new File(pasta, "pdf");
		File xml = new File(MTPConfig.getPastaRaiz(), "config-impressao.xml");
		Files.write(xml.toPath(), ("<impressao><impressora><imp tipo=\"normal\"/><imp tipo=\"contingencia\"/>"
				+ "<dame dame=\"jasper/danfe_padrao.jasper\" subdame=\"jasper/subdanfe_padrao.jasper\" pastaPdf=\"" + pdf
				+ "\"/><filas><fila sufixo=\"teste_padrao\"/></filas></impressora></impressao>").getBytes(StandardCharsets.UTF_8));
		new ImpressaoMainBureau().iniciar("config-impressao.xml");

		new EnfileiradorInsistente(ImpressaoUtil.determinarFila("teste_padrao")).enfileirar(EnvelopeImpressaoXmlBind.bind(ImpressaoPdfTest.envelopeNFe(CHAVE)));

		String postscript = esperarImpressao();
		assertTrue("PDF gravado", new File(pdf, CHAVE + ".pdf").isFile());
		assertTrue("DANFE enviado a impressora padrao", postscript.contains("%%EOF"));
	}

	/**
	 * A reimpressao do ReimpressaoMeUtil: a NF-e autorizada gravada no banco (do proc de teste, com chave e numero novos)
	 * vira o DANFE em PDF na pasta da configuracao de impressao do config-motor.xml e vai a impressora do argumento.
	 */
	@Test
	public void reimpressaoDaNFeAutorizadaNoBancoVaiAoPdfEAImpressora() throws Exception {
		impresso.reset();
		MTPConfig.setPastaRaiz(Files.createTempDirectory("reimpressao").toFile());
		InicializacaoFila.inicializarFila();
		JpaDaoImplJse.createEntityManagerFactory("oobj-nfe-motor");
		String numero = String.format("%09d", System.currentTimeMillis() % 900000000L);
		String chave = "3520011234567800019055001" + numero + "100002800";
		chave += ChaveAcesso.calculaDigitoVerificador(chave);
		String proc = WrappersVersaoTest.ler("procNFe-4.00.xml").replace("35200112345678000190550010000004001000028000", chave)
				.replace("<nNF>400</nNF>", "<nNF>" + Integer.parseInt(numero) + "</nNF>");
		// autorizada, como a recepcao grava o lote montado de um proc (ServicoLoteTemplate)
		ELotePojo lote = EMensagemEletronicaPojo.montarLoteFromProcAutodetect(proc);
		lote.getListLoteMensagemEletronica().get(0).setStatusString(ELoteMensagemEletronicaPojo.STATUS_ME.AUTORIZADA.getValue());
		NLoteME.getInstance().incluir(lote, false);
		// lida do banco, como o programa a le, e nao a instancia gravada (ligada ao XML)
		JpaDaoImplJse.closeCurrentEntityManager();
		ConfigImpressao config = ImpressaoMain.montarConfig(MotorUtil.getConfigRoot("config-motor.xml", "motor").element("impressao").element("impressora"));
		config.getImpressoraNormal().setNomeImpressora(impressora.getName());
		config.setPastaDame(Files.createTempDirectory("reimpressao-pdf").toFile());

		ReimpressaoMeUtil.reimprimirMEsDiretamente(new String[] { chave }, TIPO_AMBIENTE.HOMOLOGACAO, config);

		assertTrue("PDF gravado", new File(config.getPastaDame(), chave + ".pdf").isFile());
		assertTrue("DANFE enviado a impressora", impresso.toString("ISO-8859-1").contains("%%EOF"));
	}

	/**
	 * A impressao em lote do ImpressaoMain (servidor de impressao), com a impressora do config-motor.xml (sem copias): a
	 * NF-e autorizada do lote vai a impressora e volta como impressa na fila de atualizacao de status.
	 */
	@Test
	public void loteDoConfigMotorVaiAImpressora() throws Exception {
		iniciarLote("lote");
		EMensagemEletronicaPojo autorizada = dfe("000000401", ELoteMensagemEletronicaPojo.STATUS_ME.AUTORIZADA);

		new ServicoImpressaoLote(configLote()).processar(EEnvelopeLoteImpressao.newEEnvelopeLoteImpressaoString(
				Arrays.asList(autorizada), false, impressora.getName()), impressora.getName(), 0, "lote-1");

		assertTrue("lote enviado a impressora", esperarImpressao().contains("%%EOF"));
		String status = statusDoLote();
		assertTrue(status, status.contains("/1/NFE/" + autorizada.getChaveAcessoString()));
	}

	/** A NF-e cancelada do lote nao e impressa e nao volta como impressa na fila de atualizacao de status. */
	@Test
	public void loteNaoMarcaComoImpressaANotaQueNaoImprime() throws Exception {
		iniciarLote("lote-cancelada");
		EMensagemEletronicaPojo cancelada = dfe("000000402", ELoteMensagemEletronicaPojo.STATUS_ME.CANCELADA);

		new ServicoImpressaoLote(configLote()).processar(EEnvelopeLoteImpressao.newEEnvelopeLoteImpressaoString(
				Arrays.asList(cancelada), false, impressora.getName()), impressora.getName(), 0, "lote-2");

		String status = statusDoLote();
		assertFalse(status, status.contains(cancelada.getChaveAcessoString()));
	}

	/**
	 * O lote de DANFEs do servico com CC-e (imprimirNFe, notas sem CC-e): a NF-e cujo DANFE nao se gera (XML truncado) fica
	 * fora do PDF e volta com falha de impressao na fila de atualizacao de status, e a outra vai a impressora.
	 */
	@Test
	public void loteCCeSemODanfeQueNaoSeGeraImprimeOOutroEMarcaAFalha() throws Exception {
		iniciarLote("lote-cce");
		EEnvelopeImpressao truncada = ImpressaoPdfTest.envelopeNFe(CHAVE_2);
		truncada.setXmlMensagemEletronica("<NFe");

		new ServicoImpressaoLoteCCe(configLote()).processar(loteCCe(truncada, ImpressaoPdfTest.envelopeNFe(CHAVE)),
				impressora.getName(), 0, "lote-cce-1", true);

		assertTrue("lote enviado a impressora", esperarImpressao().contains("%%EOF"));
		String status = statusDoLote();
		assertTrue(status, status.contains("/2/NFE/" + CHAVE_2));
	}

	/**
	 * Lote com CC-e de tres NF-e com pdfLimite 4 (duas por parte): as tres vao a impressora e voltam como impressas, as
	 * duas da parte cheia e a da ultima parte.
	 */
	@Test
	public void loteCCeMarcaComoImpressasTodasAsNotasDasPartes() throws Exception {
		iniciarLote("lote-cce-partes");
		ConfigImpressao config = configLote();
		config.setPDFLimite(4);

		new ServicoImpressaoLoteCCe(config).processar(loteCCe(ImpressaoPdfTest.envelopeNFe(CHAVE), ImpressaoPdfTest.envelopeNFe(CHAVE_2),
				ImpressaoPdfTest.envelopeNFe(CHAVE_3)), impressora.getName(), 0, "lote-cce-3", true);

		String status = statusDoLote();
		for (String chave : new String[] { CHAVE, CHAVE_2, CHAVE_3 }) {
			assertTrue(status, status.contains("/1/NFE/" + chave));
		}
	}

	private static void iniciarLote(String pasta) throws Exception {
		impresso.reset();
		MTPConfig.setPastaRaiz(Files.createTempDirectory(pasta).toFile());
		InicializacaoFila.inicializarFila();
	}

	private static ConfigImpressao configLote() throws Exception {
		ConfigImpressao config = ImpressaoMain.montarConfig(MotorUtil.getConfigRoot("config-motor.xml", "motor").element("impressao").element("impressora"));
		config.getImpressoraNormal().setNomeImpressora(impressora.getName());
		// a impressora do teste (PostScript) nao recebe o PDF do lote como documento: as paginas vao pelo PDFBox
		config.setApi(NomeAPIImpressao.PDFBOX);
		return config;
	}

	/** A NF-e do proc de teste, com o numero dado, no status dado. */
	private static EMensagemEletronicaPojo dfe(String numero, ELoteMensagemEletronicaPojo.STATUS_ME status) throws Exception {
		String chave = "3520011234567800019055001" + numero + "100002800";
		chave += ChaveAcesso.calculaDigitoVerificador(chave);
		ELoteMensagemEletronicaPojo lme = EMensagemEletronicaPojo.montarLoteFromProcAutodetect(WrappersVersaoTest.ler("procNFe-4.00.xml")
				.replace("35200112345678000190550010000004001000028000", chave).replace("<nNF>400</nNF>", "<nNF>" + Integer.parseInt(numero) + "</nNF>"))
				.getListLoteMensagemEletronica().get(0);
		lme.setStatusString(status.getValue());
		return lme.getMensagemEletronica();
	}

	private static EEnvelopeImpressaoEmLoteCartaCorrecao loteCCe(EEnvelopeImpressao... nfes) {
		EEnvelopeImpressaoEmLoteCartaCorrecao lote = new EEnvelopeImpressaoEmLoteCartaCorrecao();
		for (EEnvelopeImpressao nfe : nfes) {
			EEnvelopeImpressaoComCartaCorrecao env = new EEnvelopeImpressaoComCartaCorrecao();
			env.setEnvelopeImpressao(nfe);
			lote.add(env);
		}
		return lote;
	}

	/** As mensagens da fila de atualizacao de status da impressao em lote, separadas por virgula. */
	private static String statusDoLote() throws Exception {
		StringBuilder status = new StringBuilder();
		Consumidor consumidor = FilaFactory.getInstance().getConsumidor("oobj_nfe_impressao_lote_updater", true);
		try {
			for (Message m = consumidor.consumir(3000); m != null; m = consumidor.consumir(1000)) {
				status.append(((TextMessage) m).getText()).append(',');
			}
		} finally {
			consumidor.fechar();
		}
		return status.toString();
	}
}
