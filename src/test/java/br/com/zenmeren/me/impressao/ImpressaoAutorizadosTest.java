/*
 * Runs an NF-e and an NFC-e from the input folder through a local central and the peripheral's
 * print module, and checks each resulting PDF and print job. iniciar builds a temporary root, the
 * local queues and database, a central on a port picked at start, and the peripheral settings, and
 * it registers a PostScript printer that writes into one static buffer. Each test drops a file
 * into entrada and calls esperarPdf. esperarPdf polls pastaDame and compares the number of "%%EOF"
 * markers in the buffer against the static counter impressos. The buffer is never reset and the
 * counter only grows, so every document awaited by any test in the class must reach the printer
 * exactly once.
 */
package br.com.zenmeren.me.impressao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.central.ServidorCentral;
import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.localdatabase.SQLiteServer;
import br.com.zenmeren.me.controle.ControleMotorPeriferico;
import br.com.zenmeren.me.internalizacao.InternalizacaoLoteTest;
import br.com.zenmeren.me.orderprocessor.ORDERPROCESSOR_KEYS;
import br.com.zenmeren.me.recepcao.Conversor;
import br.com.zenmeren.me.recepcao.EnfileiraRespostaValidacaoExceptionHandler;
import br.com.zenmeren.me.recepcao.EnfileiraRespostaValidacaoExceptionHandlerBureau;
import br.com.zenmeren.me.recepcao.txt.ConversorReimpressaoTxt;
import br.com.zenmeren.me.retorno.RespostaLoteTest;
import br.com.zenmeren.me.retorno.RetornoMainBureau;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoConfigFactory;
import br.com.zenmeren.me.util.PerifericoFactory;
import br.com.zenmeren.me.util.PreferenciasLocalizadorCertCliente;
import br.com.zenmeren.nfe.ConfigFactoryDelegate;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.fila.TransferidorFila;
import oobj.nfe.util.LocalizadorCertCliente;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A impressao dos documentos que o central autoriza, com o periferico montado como o MotorPerifericoMain o monta
 * (configurarIntegracao e configurarImpressao): o arquivo da PASTA_ENTRADA vai ao central local, que responde o lote e
 * manda a impressao (junto com o lote, quando o periferico faz impressao, ou na fila oobj_nfe_impressao); o modulo de
 * impressao grava o DANFE/DANFC-e em PDF na PASTA_DAME e o manda a impressora IMPRESSORA_NORMAL (o servico PostScript
 * do JDK, registrado no teste). O pedido de reimpressao (impressao-N.txt) de uma NF-e autorizada volta como o seu PDF.
 */
public class ImpressaoAutorizadosTest
{
	/**
	 * The emitter CNPJ. It also sits inside each awaited key prefix, after the UF code and the
	 * year-month.
	 */
	private static final String CNPJ = "11222333000181";

	/**
	 * Shared by every test and never cleared. It holds all PostScript jobs of the class back to
	 * back, each ending in "%%EOF".
	 */
	private static final ByteArrayOutputStream impresso = new ByteArrayOutputStream();

	/**
	 * Os documentos impressos ate aqui: cada um vai ao PDF e a impressora.
	 */
	private static int impressos;

	private static ServidorCentral central;

	private static TransferidorFila transferidor;

	private static File entrada;

	private static File pastaDame;

	@BeforeClass
	public static void iniciar() throws Exception
	{
		// Takes the first JDK factory that turns a Pageable into PostScript. If there is none,
		// indexing [0] throws and the whole class fails in setup.
		StreamPrintService impressora = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE,
				"application/postscript")[0].getPrintService(impresso);
		// Registering this provider makes the stream service appear among the looked-up print
		// services, so the name set under IMPRESSORA_NORMAL resolves to it.
		PrintServiceLookup.registerServiceProvider(new PrintServiceLookup()
		{
			@Override
			public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes)
			{
				// Ignores the flavor and the attributes, so every query gets the same single
				// printer.
				return getPrintServices();
			}

			@Override
			public PrintService[] getPrintServices()
			{
				return new PrintService[] { impressora };
			}

			@Override
			public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes)
			{
				return new MultiDocPrintService[0];
			}

			@Override
			public PrintService getDefaultPrintService()
			{
				// This provider offers no default printer, so the printer is chosen only by the
				// name configured below.
				return null;
			}
		});
		File raiz = Files.createTempDirectory("impressao-autorizados").toFile();
		// Set before the queue, database and config calls that follow, so they run against this
		// temporary root.
		MTPConfig.setPastaRaiz(raiz);
		new File(raiz, "preferencias-" + CNPJ + ".properties").createNewFile();
		InicializacaoFila.inicializarFila();
		SQLiteServer.inicializarDB(raiz.getPath());
		// Port 0 leaves the choice of port to start-up. The actual port is read with getPorta only
		// after iniciar.
		central = new ServidorCentral(0, "/nfe-motor-bus", null, null);
		central.iniciar();
		entrada = new File(raiz, "entrada");
		entrada.mkdirs();
		pastaDame = new File(raiz, "dame");
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTPConfig.MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:" + central.getPorta() + "/nfe-motor-bus");
		config.setProperty(MTPConfig.MTP_KEYS.PASTA_ENTRADA, entrada.getAbsolutePath());
		config.setProperty(MTPConfig.MTP_KEYS.PASTA_SAIDA, RespostaLoteTest.PASTA_SAIDA.getAbsolutePath());
		config.setProperty("MODULO_ATIVO_EMISSAO_NFE", "true");
		config.setProperty("MODULO_ATIVO_EMISSAO_NFCE", "true");
		// Starting value only: each test sets this flag again itself, so the run order of the
		// tests does not change it.
		config.setProperty(MTPConfig.MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO, "true");
		config.setProperty(MTPConfig.MTP_KEYS.INSTANCIA_GRAVA_PDF_AUTORIZADOS, "true");
		config.setProperty(MTPConfig.MTP_KEYS.PASTA_DAME, pastaDame.getAbsolutePath());
		config.setProperty(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL, impressora.getName());
		config.setProperty(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL_COPIAS, "1");
		ConfigFactoryDelegate.setDelegate(new PerifericoConfigFactory());
		FactoryUtil.setup(new PerifericoFactory());
		FactoryUtil.getFactory().set(LocalizadorCertCliente.class, new PreferenciasLocalizadorCertCliente());
		config.setProperty(MEConfig.ME_KEYS.HABILITAR_GRAVAR_PROC, "false");
		config.setProperty(MEConfig.ME_KEYS.EMITIR_NFE_HOMOLOGACAO, "true");
		// o emitente da NFC-e do TXT simplificado: o token do QR code e os dados cadastrais fixos
		MTPConfig filial = MTPConfig.getInstance(CNPJ);
		// The token entry carries today's date, formatted at run time, so it is current on any day
		// the test runs.
		filial.setProperty(MTPConfig.MTP_KEYS.TOKENS_QRCODE, "[SP;1;CSC1;" + new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + ";2]");
		String[] fixos = { "EMIT_XNOME", "EMITENTE TESTE", "EMIT_ENDER_XLGR", "RUA A", "EMIT_ENDER_NRO", "10", "EMIT_ENDER_XBAIRRO", "CENTRO",
				"EMIT_ENDER_CMUN", "3550308", "EMIT_ENDER_XMUN", "SAO PAULO", "EMIT_ENDER_SIGLA_UF", "SP", "EMIT_ENDER_CEP", "01001000",
				"EMIT_IE", "111111111111", "EMIT_CRT", "1", "NAT_OP", "VENDA" };
		// Reads the array as key/value pairs, for example EMIT_CRT then "1". valueOf throws for a
		// name that is not an ORDERPROCESSOR_KEYS constant, and an odd length would overrun at i +
		// 1.
		for (int i = 0; i < fixos.length; i += 2)
		{
			filial.setProperty(ORDERPROCESSOR_KEYS.valueOf(fixos[i]), fixos[i + 1]);
		}

		// configurarIntegracao: os conversores dos leiautes, a reimpressao e o retorno
		List<Conversor> conversores = InternalizacaoLoteTest.conversores(LAYOUT_INTEGRACAO.LAYOUT_NFE_XML_OOBJ,
				LAYOUT_INTEGRACAO.LAYOUT_NFCE_TXT_SIMPLIFICADO);
		// Handles the impressao-N.txt request used by the reprint test.
		conversores.add(new ConversorReimpressaoTxt(null));
		ControleMotorPeriferico controle = ControleMotorPeriferico.getInstance(conversores,
				new EnfileiraRespostaValidacaoExceptionHandlerBureau(EnfileiraRespostaValidacaoExceptionHandler.METODO_IDENTIFICACAO.ATRIBUTO, null),
				mensagem -> {}, null, null);
		InternalizacaoLoteTest.iniciarInternalizador(controle, raiz, entrada, RespostaLoteTest.PASTA_SAIDA);
		// Restricts both transfers below to messages addressed to this peripheral's filiais.
		String seletor = MTPConfig.montarMessageSelectorComIdPerifericoObrigatorio(MTPConfig.getFiliais(), true);
		transferidor = new TransferidorFila("motorcentral", null);
		transferidor.addFila("oobj_nfe_respostas", "oobj_nfe_respostas_MTP", seletor, new Class[] { TextMessage.class }, false);
		new RetornoMainBureau().iniciar();

		// configurarImpressao
		transferidor.addFila("oobj_nfe_impressao", "oobj_nfe_impressao_MTP", seletor, new Class[] { ObjectMessage.class }, false);
		// Consumes the local _MTP copy that the transfer above fills.
		new ImpressaoMainBureau().iniciarPeriferico("oobj_nfe_impressao_MTP", "oobj_impressao_generica_MTP", seletor,
				"oobj_nfe_impressao_cancelamento_MTP");
	}

	@AfterClass
	public static void parar()
	{
		// Stops moving messages before the central they come from goes away.
		transferidor.parar();
		central.parar();
	}

	/**
	 * O texto do PDF gravado na PASTA_DAME para a chave que comeca com o prefixo (a chave sem o cNF e o digito), depois
	 * que o documento chegou tambem a impressora (um trabalho PostScript a mais).
	 */
	private static String esperarPdf(String prefixo) throws Exception
	{
		// Waits up to about 40 s (400 × 100 ms) for the PDF, then up to 30 s more for the print
		// job.
		for (int i = 0; i < 400; i++)
		{
			File[] pdfs = pastaDame.listFiles((pasta, nome) -> nome.startsWith(prefixo) && nome.endsWith(".pdf"));
			// Exactly one non-empty match is required. That is why the reprint test deletes the
			// first PDF before awaiting the reprint under the same key.
			if (pdfs != null && pdfs.length == 1 && pdfs[0].length() > 0)
			{
				// Worked example: if three awaited documents were printed before this one, the
				// counter becomes 4, and the loop waits until the buffer holds four "%%EOF"
				// markers.
				impressos++;
				for (int j = 0; j < 300 && StringUtils.countMatches(impresso.toString("ISO-8859-1"), "%%EOF") < impressos; j++)
				{
					Thread.sleep(100);
				}
				assertEquals("trabalhos na impressora", impressos, StringUtils.countMatches(impresso.toString("ISO-8859-1"), "%%EOF"));
				try (PDDocument pdf = PDDocument.load(pdfs[0]))
				{
					// The file name comes first, so its first 44 characters are the access key.
					return pdfs[0].getName() + "\n" + new PDFTextStripper().getText(pdf);
				}
			}
			Thread.sleep(100);
		}
		// Null after the timeout; callers assert on it.
		return null;
	}

	@Test
	public void nfeAutorizadaComLoteEImpressaoJuntosViraDanfeNaPastaDameENaImpressora() throws Exception
	{
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO, "true");
		InternalizacaoLoteTest.deixarNaEntrada(entrada, "lote-601.xml", InternalizacaoLoteTest.LOTE.replace("NUM", "601"));

		// The 34-digit prefix is UF 35, year-month 2612, the CNPJ, model 55, series 001 and number
		// 000000601. The last 10 digits of the key are left open.
		String danfe = esperarPdf("3526121122233300018155001000000601");
		assertNotNull("DANFE gravado na PASTA_DAME", danfe);
		assertTrue(danfe, danfe.contains("DANFE") && danfe.contains("PRODUTO") && danfe.contains("Protocolo de autorizacao: 1352"));
		// Checks only the start of the never-cleared buffer, which is the first job printed in the
		// class.
		assertEquals("%!PS", impresso.toString("ISO-8859-1").substring(0, 4));
	}

	@Test
	public void nfceAutorizadaPelaFilaDeImpressaoViraDanfceNaPastaDame() throws Exception
	{
		// sem lote e impressao juntos, o central manda a impressao pela fila oobj_nfe_impressao
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO, "false");
		InternalizacaoLoteTest.deixarNaEntrada(entrada, "simpl-602.txt", "IDE|" + CNPJ + "|602|1|4|1|||1|\n"
				+ "PROD|1|SEM GTIN|CAPPUCCINO|21069090|||5102|UN|1.0000|9.90|||0|102"
				+ "||||||||||||||||||07||||||07||||||||||||||SEM GTIN|||||||||||\nPAG|01|9.90|\n");

		// Model 65 in the prefix, for the NFC-e numbered 602.
		String danfce = esperarPdf("3526121122233300018165001000000602");
		assertNotNull("DANFC-e gravado na PASTA_DAME", danfce);
		assertTrue(danfce, danfce.contains("NFC-e") && danfce.contains("9,90") && danfce.contains("QR Code"));
		// os tributos aproximados em linhas, sem o "\\n" do infCpl
		assertTrue(danfce, danfce.contains("IBPT") && !danfce.contains("\\n"));
	}

	@Test
	public void reimpressaoDeNFeAutorizadaVoltaComoOSeuPdf() throws Exception
	{
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO, "false");
		InternalizacaoLoteTest.deixarNaEntrada(entrada, "lote-603.xml", InternalizacaoLoteTest.LOTE.replace("NUM", "603"));
		String danfe = esperarPdf("3526121122233300018155001000000603");
		assertNotNull("DANFE gravado na PASTA_DAME", danfe);
		// Takes the full key from the returned file name.
		String chave = danfe.substring(0, 44);
		// Clearing the first PDF leaves the reprint as the only file that can match. The assert
		// fails if the delete did not happen.
		assertTrue(new File(pastaDame, chave + ".pdf").delete());

		InternalizacaoLoteTest.deixarNaEntrada(entrada, "impressao-604.txt", chave + "\n");
		// Counts as one more document, so the reprint must also add one print job.
		String reimpresso = esperarPdf(chave);
		assertNotNull("DANFE da reimpressao na PASTA_DAME", reimpresso);
		assertTrue(reimpresso, reimpresso.contains("DANFE") && reimpresso.contains(chave));
	}
}
