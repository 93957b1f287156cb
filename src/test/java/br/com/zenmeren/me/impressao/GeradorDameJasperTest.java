/*
 * Renders auxiliary documents with Jasper through the printing generators. Each test checks the
 * text of the filled pages and that the export starts as a PDF. texto flattens every text element
 * on every page into newline-separated lines, descending into frames, so the assertions are
 * substring checks on that dump. The NFe cases use GeradorDanfe, plus the delegator that applies
 * panel copies. The CFe cases use GeradorDacfe, with the QR code taken from the XML or passed in
 * ready.
 */
package br.com.zenmeren.me.impressao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.impressao.dto.GeradorDameDto;
import br.com.zenmeren.relatorio.RRelatorioJasper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * Documento auxiliar Jasper pelo caminho da impressao (GeradorDanfe, como o GeradorDameDelegator o cria, -> RGerarDanfeV4_00), com o
 * modelo padrao do classpath (jasper/danfe_padrao.jrxml e o submodelo dos itens), ate o PDF.
 */
public class GeradorDameJasperTest {

	@Test
	public void danfeDaNFe400ComItensGeraPdf() throws Exception {
		String xml = ler("/dame/nfe-4.00.xml");
		GeradorDanfe gerador = new GeradorDanfe(new ConfigImpressao(), VERSAO_ME.NFE_4_00);

		// The protocol number, date and fiscal message are passed in, not read from the XML, and
		// the assertions then find them on the page.
		JasperPrint jp = gerador.gerarDAME(xml, null, 135260000000001L, new Date(), "MENSAGEM DO FISCO");

		assertEquals(1, jp.getPages().size());
		String texto = texto(jp);
		assertTrue(texto, texto.contains("35261211222333000181550010000001231000001236"));
		assertTrue(texto, texto.contains("PARAFUSO SEXTAVADO"));
		assertTrue(texto, texto.contains("ARRUELA LISA"));
		assertTrue(texto, texto.contains("135260000000001"));
		assertTrue(texto, texto.contains("30,00"));
		assertTrue(texto, texto.contains("MENSAGEM DO FISCO"));
		byte[] pdf = RRelatorioJasper.geraRelatorioPDF(jp);
		assertFalse(pdf.length == 0);
		// A PDF starts with the four ASCII bytes "%PDF", which is enough to tell the export
		// produced one.
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
	}

	@Test
	public void dacfeDoCFeSatComQrCodeDoProprioXml() throws Exception {
		GeradorDacfe gerador = new GeradorDacfe(new ConfigImpressao(), VERSAO_ME.CFE_0_08);

		// No protocol, date or message is given, so the page content comes from the XML alone,
		// including the QR code text checked below.
		JasperPrint jp = gerador.gerarDAME(ler("/dame/cfe-0.08.xml"), null, null, null, null);

		assertEquals(1, jp.getPages().size());
		String texto = texto(jp);
		assertTrue(texto, texto.contains("CAFE TORRADO 500G"));
		assertTrue(texto, texto.contains("900001234"));
		assertTrue(texto, texto.contains("35261211222333000181590009000012340001234567|20261212101500|25.00|12345678909|QRASSINADO"));
		assertEquals("%PDF", new String(RRelatorioJasper.geraRelatorioPDF(jp), 0, 4, StandardCharsets.US_ASCII));
	}

	/** A impressao do SAT (AbstractProcessadorSat.obterBindImpressao) traz o QR Code ja montado, nao so a assinatura. */
	@Test
	public void dacfeComOQrCodeMontadoDaImpressaoDoSat() throws Exception {
		GeradorDacfe gerador = new GeradorDacfe(new ConfigImpressao(), VERSAO_ME.CFE_0_08);
		String qrCode = "35261211222333000181590009000012340001234567|20261212101500|25.00|12345678909|QRDOSAT";

		// This overload takes the QR code string already built. The trailing "\n" in the check
		// shows a text element holds exactly that string.
		String texto = texto(gerador.gerarDAME(ler("/dame/cfe-0.08.xml"), null, 1L, new Date(), qrCode, null));

		assertTrue(texto, texto.contains("QR Code: " + qrCode + "\n"));
	}

	/** As copias pedidas pelo painel repetem o documento inteiro, na ordem das paginas, tambem quando ele tem varias. */
	@Test
	public void copiasDoPainelDeUmaDanfeDeVariasPaginasRepetemTodas() throws Exception {
		String xml = ler("/dame/nfe-4.00.xml");
		// Cuts the first item block, from its opening tag up to where the second item starts, to
		// use as a template.
		String det = xml.substring(xml.indexOf("<det nItem=\"1\">"), xml.indexOf("<det nItem=\"2\">"));
		StringBuilder dets = new StringBuilder();
		// 80 copies of the item, numbered 1 to 80, are enough to push the DANFE onto more than one
		// page, which the assertion below requires.
		for (int i = 1; i <= 80; i++) {
			dets.append(det.replace("nItem=\"1\"", "nItem=\"" + i + "\""));
		}
		// Splices the clones in place of all the original items. It keeps the text before the
		// first det, adds the clones, then keeps everything after the last closing det tag.
		xml = xml.substring(0, xml.indexOf("<det nItem=\"1\">")) + dets + xml.substring(xml.lastIndexOf("</det>") + "</det>".length());
		GeradorDanfe gerador = new GeradorDanfe(new ConfigImpressao(), VERSAO_ME.NFE_4_00);
		int paginas = gerador.gerarDAME(xml, null, 135260000000001L, new Date(), null).getPages().size();
		assertTrue("a DANFE de teste tem de ter mais de uma pagina: " + paginas, paginas > 1);
		GeradorDameDto dto = new GeradorDameDto();
		dto.setXml(xml);
		dto.setVersao(VERSAO_ME.NFE_4_00);
		dto.setnProt(135260000000001L);
		dto.setDhProt(new Date());
		dto.setCopiasDfePainel(2);

		// The delegator reads copiasDfePainel from the DTO, here 2, and appends the whole document
		// again for each copy.
		JasperPrint jp = new GeradorDameDelegator(new ConfigImpressao()).gerarDameDto(dto);

		assertEquals(2 * paginas, jp.getPages().size());
		for (int i = 0; i < paginas; i++) {
			// assertSame shows the copy reuses the same page objects. Page i of the second copy is
			// page i of the first, so the order is kept.
			assertSame("pagina " + (i + 1) + " da segunda copia", jp.getPages().get(i), jp.getPages().get(paginas + i));
		}
	}

	private String ler(String recurso) throws Exception {
		try (InputStream in = getClass().getResourceAsStream(recurso)) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	private static String texto(JasperPrint jp) {
		StringBuilder sb = new StringBuilder();
		for (JRPrintPage pagina : jp.getPages()) {
			for (JRPrintElement elemento : pagina.getElements()) {
				texto(elemento, sb);
			}
		}
		return sb.toString();
	}

	/**
	 * Only text elements and frames contribute. Other elements, such as images, add nothing to the
	 * dump.
	 */
	private static void texto(JRPrintElement elemento, StringBuilder sb) {
		if (elemento instanceof JRPrintText) {
			sb.append(((JRPrintText) elemento).getFullText()).append('\n');
		} else if (elemento instanceof JRPrintFrame) {
			for (JRPrintElement filho : ((JRPrintFrame) elemento).getElements()) {
				texto(filho, sb);
			}
		}
	}
}
