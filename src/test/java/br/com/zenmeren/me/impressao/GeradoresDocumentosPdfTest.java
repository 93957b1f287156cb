/*
 * Produces the DACTE, DAMDFE and DANFC-e through the peripheral printing service, and the DACCE
 * through a correction-letter service built under the default factory. A boleto comes from the
 * custom-content generator. Each result is checked as a PDF by extracting its text with PDFBox.
 * Setup installs the peripheral factory, points the config at a temporary root with PASTA_DAME
 * inside it, and builds one shared service with DAME saving on. The document tests then read
 * <key>.pdf from that folder. Keys and codes are compared with whitespace removed, and the NFCe QR
 * image is decoded with ZXing.
 */
package br.com.zenmeren.me.impressao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.afp.DefaultFactory;
import br.com.zenmeren.afp.Factory;
import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoCartaCorrecao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressaoComCartaCorrecao;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoFacade;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PerifericoFactory;
import br.com.zenmeren.relatorio.RRelatorioJasper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * DACTE, DAMDFE e DANFC-e pelo servico de impressao do periferico (ServicoImpressaoFacade com a PerifericoConfigImpressao e
 * a PerifericoFactory, como o ImpressaoMainBureau e o MotorPerifericoMain os montam; modelos .jasper do classpath), a DACCE
 * pelo servico de carta de correcao (ServicoImpressaoFacade com CC-e, modelos na pasta do DAME configurado) e o boleto pelo
 * gerador de documentos adicionais que o spooler chama: cada um vira um PDF com a chave de acesso do documento.
 */
public class GeradoresDocumentosPdfTest {

	/**
	 * Each envelope carries one of these keys, and the expected PDF is named after it.
	 */
	private static final String CHAVE_CTE = "35240712345678000190570010000004001000028007";
	private static final String CHAVE_MDFE = "35191012345678000190580010000003001000021009";
	private static final String CHAVE_NFCE = "35261211222333000181650010000001241000001246";
	private static final String CHAVE_NFE = "35261211222333000181550010000001231000001238";
	// a do XML de /dame/nfe-4.00.xml (digito verificador errado), que o boleto leva do Id da nota
	private static final String CHAVE_XML_NFE = "35261211222333000181550010000001231000001236";

	/**
	 * pastaPdf, pci and servico are set once in the class setup and shared by every test.
	 */
	private static File pastaPdf;
	private static PerifericoConfigImpressao pci;
	private static ServicoImpressaoFacade servico;

	@BeforeClass
	public static void iniciarServicoImpressao() throws Exception {
		File raiz = Files.createTempDirectory("impressao-pdf").toFile();
		pastaPdf = new File(raiz, "pdf");
		// The peripheral factory is installed before the config and the service are created. The
		// DACCE test swaps it out briefly and puts it back.
		FactoryUtil.setup(new PerifericoFactory());
		MTPConfig.setPastaRaiz(raiz);
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.PASTA_DAME, pastaPdf.getAbsolutePath());
		pci = PerifericoConfigImpressao.getInstance();
		// With DAME saving on, processar writes the PDF into PASTA_DAME, which is pastaPdf, where
		// the tests look for it.
		pci.setSalvarDame(true);
		pci.setServicoImpressaoInicializado(false);
		servico = new ServicoImpressaoFacade(pci, false, false);
	}

	@Test
	public void dacteDoCTe400() throws Exception {
		servico.processar(envelope(CHAVE_CTE, VERSAO_ME.CTE_4_00, "/cte-mdfe-nfce/cte-4.00.xml", 135240000000400L));

		String texto = textoDoPdf(new File(pastaPdf, CHAVE_CTE + ".pdf"));
		assertTrue(texto, texto.contains("DACTE"));
		// The key is compared with whitespace removed, because the rendered key may be broken by
		// spaces or line breaks in the extracted text.
		assertTrue(texto, semEspacos(texto).contains(CHAVE_CTE));
		assertTrue(texto, texto.contains("Transportadora Teste Ltda"));
		assertTrue(texto, texto.contains("135240000000400"));
	}

	@Test
	public void damdfeDoMDFe300() throws Exception {
		servico.processar(envelope(CHAVE_MDFE, VERSAO_ME.MDFE_3_00, "/cte-mdfe-nfce/mdfe-3.00.xml", 935000000000300L));

		String texto = textoDoPdf(new File(pastaPdf, CHAVE_MDFE + ".pdf"));
		assertTrue(texto, texto.contains("DAMDFE"));
		assertTrue(texto, semEspacos(texto).contains(CHAVE_MDFE));
		assertTrue(texto, texto.contains("ABC1234"));
		assertTrue(texto, texto.contains("935000000000300"));
	}

	@Test
	public void danfceDaNFCe400PeloJasper() throws Exception {
		EEnvelopeImpressao env = envelope(CHAVE_NFCE, VERSAO_ME.NFCE_4_00, "/cte-mdfe-nfce/nfce-4.00.xml", 135260000000124L);
		// The consultation URL goes on the envelope. The test later reads it back out of the
		// printed image and requires an exact match.
		env.setQrCode("https://www.homologacao.nfce.fazenda.sp.gov.br/qrcode?p=" + CHAVE_NFCE + "|2|2|1|ABCDEF");
		servico.processar(env);

		String texto = textoDoPdf(new File(pastaPdf, CHAVE_NFCE + ".pdf"));
		assertTrue(texto, semEspacos(texto).contains(CHAVE_NFCE));
		assertTrue(texto, semEspacos(texto).contains("PARAFUSOSEXTAVADO"));
		assertTrue(texto, texto.contains("135260000000124"));
		// o QR Code vai como imagem, que se le com o endereco de consulta
		try (PDDocument doc = PDDocument.load(new File(pastaPdf, CHAVE_NFCE + ".pdf"))) {
			PDResources recursos = doc.getPage(0).getResources();
			// Takes the first image XObject on page one as the QR code and reads it as a
			// BufferedImage.
			BufferedImage imagem = ((PDImageXObject) recursos.getXObject(recursos.getXObjectNames().iterator().next())).getImage();
			// Reads every pixel as an int with the row stride equal to the width, which is the
			// layout RGBLuminanceSource expects.
			int[] pontos = imagem.getRGB(0, 0, imagem.getWidth(), imagem.getHeight(), null, 0, imagem.getWidth());
			// HybridBinarizer turns the luminance into black and white for QRCodeReader. The
			// decoded text must equal the envelope's URL exactly.
			assertEquals(env.getQrCode(), new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(imagem.getWidth(), imagem.getHeight(), pontos)))).getText());
		}
	}

	@Test
	public void dacceDaCartaDeCorrecaoComOsModelosDaPastaDoDame() throws Exception {
		ConfigImpressao config = new ConfigImpressao();
		// <dame dame=".../danfe_padrao.jasper" pastaPdf="..."> do ImpressaoMain: a DACCE vem da pasta do DAME
		config.setDame(null, new File(GeradoresDocumentosPdfTest.class.getResource("/jasper/danfe_padrao.jasper").toURI()));
		// The DACCE goes to a cce subfolder, kept apart from the PDFs the shared service writes.
		File pastaCce = new File(pastaPdf, "cce");
		config.setSalvarDame(true);
		config.setPastaDame(pastaCce);
		config.setServicoImpressaoInicializado(false);
		// o servico da CC-e e o do ImpressaoMain (servidor de impressao), que roda sem a PerifericoFactory
		Factory periferico = FactoryUtil.getFactory();
		FactoryUtil.setup(new DefaultFactory());
		ServicoImpressaoFacade servicoCCe;
		try {
			servicoCCe = new ServicoImpressaoFacade(config, false, false, true);
		} finally {
			FactoryUtil.setup(periferico);
		}

		EEnvelopeImpressaoCartaCorrecao cce = new EEnvelopeImpressaoCartaCorrecao();
		cce.setChaveAcesso(CHAVE_NFE);
		cce.setCnpjEmitente("11.222.333/0001-81");
		cce.setRazaoSocialEmitente("EMITENTE TESTE LTDA");
		cce.setInscricaoEstadualEmissor("111111111111");
		cce.setRazaoSocialDestinatario("DESTINATARIO TESTE SA");
		cce.setCnpjDestinatario("44.555.666/0001-99");
		cce.setModelo("55");
		cce.setSerie(1);
		cce.setNumeroNfe(123);
		cce.setMesEmissao("12/2026");
		cce.setDescricaoEvento("Carta de Correcao");
		cce.setSequenciaEvento(1);
		cce.setStatusEvento("Homologado");
		cce.setJustificativaEvento("ENDERECO DE ENTREGA: RUA C, 30");
		cce.setDataRegistroEvento(new Date().getTime());
		cce.setNumeroProtocoloEvento(135260000000999L);
		cce.setTipoEmissaoNfCodigo(1);
		cce.setTipoAmbiente(2);
		// The envelope only wraps the correction-letter data. No document XML is set here.
		EEnvelopeImpressaoComCartaCorrecao env = new EEnvelopeImpressaoComCartaCorrecao();
		env.setEnvelopeImpressaoCartaCorrecao(cce);
		servicoCCe.processar(env, false);

		// The DACCE is named after the corrected document's key, inside the folder set by
		// setPastaDame.
		String texto = textoDoPdf(new File(pastaCce, CHAVE_NFE + ".pdf"));
		assertTrue(texto, texto.contains("DACCE"));
		assertTrue(texto, semEspacos(texto).contains(CHAVE_NFE));
		assertTrue(texto, texto.contains("ENDERECO DE ENTREGA: RUA C, 30"));
		assertTrue(texto, texto.contains("135260000000999"));
		assertTrue(texto, texto.contains("SEM VALOR FISCAL"));
	}

	@Test
	public void boletoDoConteudoCustomizadoComOModeloPadrao() throws Exception {
		// The content holds a single boleto, so exactly one document is expected, under the name
		// boleto-123-1 checked below.
		String boletos = "<conteudo><boletos><boleto><nomeBanco>BANCO TESTE</nomeBanco><codigoBanco>341-7</codigoBanco>"
				+ "<codigoBarras>34191123400000030001090000000100000000000009</codigoBarras>"
				+ "<codigoBarrasFormatado>34191.09008 00001.000000 00000.000009 1 12340000003000</codigoBarrasFormatado>"
				+ "<numeroDocumento>123/1</numeroDocumento><valorDuplicata>30,00</valorDuplicata><dataVencimento>12/01/2027</dataVencimento>"
				+ "<cedente>EMITENTE TESTE LTDA</cedente><nomeCliente>DESTINATARIO TESTE SA</nomeCliente></boleto></boletos></conteudo>";
		// como o ServicoImpressaoSpooler gera os documentos adicionais do envelope
		GeradorCustomizadoDelegator.addGeradorCustomizado(pci);
		// The result maps each generated document's name to its filled report. Only the boleto
		// content type is requested.
		Map<String, JasperPrint> docs = new GeradorCustomizadoDelegator().gerarDocumentos(GeradorBoleto.TIPO_CONTEUDO_CUSTOM_BOLETO,
				boletos, ler("/dame/nfe-4.00.xml"));

		assertEquals(docs.keySet().toString(), 1, docs.size());
		JasperPrint boleto = docs.get("boleto-123-1");
		File pdf = new File(pastaPdf, "boleto.pdf");
		// The generator only fills the report. The test exports it itself so textoDoPdf can check
		// the file like the others.
		Files.write(pdf.toPath(), RRelatorioJasper.geraRelatorioPDF(boleto));
		String texto = textoDoPdf(pdf);
		// The formatted barcode line is compared with all whitespace removed from both sides.
		assertTrue(texto, semEspacos(texto).contains("34191.0900800001.00000000000.000009112340000003000"));
		assertTrue(texto, texto.contains("30,00"));
		assertTrue(texto, semEspacos(texto).contains(CHAVE_XML_NFE));
	}

	/**
	 * Builds a normal-emission homologation envelope from a classpath XML. The protocol number and
	 * date are given here because the assertions look for the number.
	 */
	private EEnvelopeImpressao envelope(String chave, VERSAO_ME versao, String xml, long nProt) throws Exception {
		EEnvelopeImpressao env = new EEnvelopeImpressao();
		env.setChaveAcesso(new ChaveAcesso(chave));
		env.setVersao(versao);
		env.setTpEmis(TIPO_EMISSAO.SEFAZ_NORMAL);
		env.setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		env.setNProt(nProt);
		env.setDataProt(new Date());
		env.setXmlMensagemEletronica(ler(xml));
		return env;
	}

	private static String ler(String recurso) throws Exception {
		try (InputStream in = GeradoresDocumentosPdfTest.class.getResourceAsStream(recurso)) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	private static String textoDoPdf(File pdf) throws Exception {
		// Fails with the path when the file was not written or is empty, before the header check
		// and text extraction.
		assertTrue("PDF gravado em " + pdf, pdf.isFile() && pdf.length() > 0);
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.US_ASCII));
		try (PDDocument doc = PDDocument.load(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	private static String semEspacos(String texto) {
		// \s covers spaces, tabs and line breaks, so text split across PDF lines compares as one
		// string.
		return texto.replaceAll("\\s", "");
	}
}
