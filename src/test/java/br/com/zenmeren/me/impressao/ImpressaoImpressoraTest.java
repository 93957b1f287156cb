package br.com.zenmeren.me.impressao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;

import org.junit.Test;

/**
 * O envelope de impressao de uma NF-e autorizada, tirado da fila pelos consumidores que o ImpressaoMainBureau inicia
 * (como o MotorPerifericoMain na instancia que faz impressao), vira o DANFE enviado a impressora IMPRESSORA_NORMAL. Sem
 * impressora no CI, a impressora e o servico de impressao em PostScript do JDK (um StreamPrintService que escreve
 * num buffer), dado pelo PrintServiceLookup por um provedor registrado no teste.
 */
public class ImpressaoImpressoraTest {

	private static final String CHAVE = "35261211222333000181550010000001231000001238";

	@Test
	public void danfeDoEnvelopeDaFilaEnviadoAImpressoraConfigurada() throws Exception {
		ByteArrayOutputStream impresso = new ByteArrayOutputStream();
		StreamPrintService impressora = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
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
				return null;
			}
		}));
		MTPConfig.setPastaRaiz(Files.createTempDirectory("impressora").toFile());
		InicializacaoFila.inicializarFila();
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTPConfig.MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO, "true");
		config.setProperty(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL, impressora.getName());
		config.setProperty(MTPConfig.MTP_KEYS.IMPRESSORA_NORMAL_COPIAS, "1");
		new ImpressaoMainBureau().iniciarPeriferico("teste_impressora", "teste_impressora_generica", null,
				"teste_impressora_cancelamento");

		new EnfileiradorInsistente("teste_impressora").enfileirar(EnvelopeImpressaoXmlBind.bind(ImpressaoPdfTest.envelopeNFe(CHAVE)));

		for (int i = 0; i < 300 && !impresso.toString("ISO-8859-1").contains("%%EOF"); i++) {
			Thread.sleep(100);
		}
		String postscript = impresso.toString("ISO-8859-1");
		assertTrue("DANFE enviado a impressora: " + postscript.length() + " bytes", postscript.contains("%%EOF"));
		assertEquals("%!PS", postscript.substring(0, 4));
	}
}
