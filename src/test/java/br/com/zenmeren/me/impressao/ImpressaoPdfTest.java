package br.com.zenmeren.me.impressao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.util.InicializacaoFila;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * O envelope de impressao de uma NF-e autorizada, tirado da fila pelos consumidores que o
 * ImpressaoMainBureau inicia (como o MotorPerifericoMain), vira o DANFE em PDF na pasta PASTA_DAME
 * da instancia que grava os PDFs dos autorizados.
 */
public class ImpressaoPdfTest {

	// a do XML de teste com o digito verificador certo: o envelope so leva chave valida
	private static final String CHAVE = "35261211222333000181550010000001231000001238";

	@Test
	public void danfeDoEnvelopeDaFilaGravadoEmPdf() throws Exception {
		// A fresh root for each run, so a PDF left from an earlier run cannot pass the check.
		File raiz = Files.createTempDirectory("impressao").toFile();
		File pastaPdf = new File(raiz, "pdf");
		MTPConfig.setPastaRaiz(raiz);
		InicializacaoFila.inicializarFila();
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTPConfig.MTP_KEYS.INSTANCIA_GRAVA_PDF_AUTORIZADOS, "true");
		config.setProperty(MTPConfig.MTP_KEYS.PASTA_DAME, pastaPdf.getAbsolutePath());
		// The first queue name must match the one enqueued below.
		new ImpressaoMainBureau().iniciarPeriferico("teste_impressao_pdf", "teste_impressao_pdf_generica", null,
				"teste_impressao_pdf_cancelamento");

		new EnfileiradorInsistente("teste_impressao_pdf").enfileirar(EnvelopeImpressaoXmlBind.bind(envelopeNFe(CHAVE)));

		File pdf = new File(pastaPdf, CHAVE + ".pdf");
		// Waits at most 300 x 100 ms = 30 s for a non-empty file.
		for (int i = 0; i < 300 && !(pdf.exists() && pdf.length() > 0); i++) {
			Thread.sleep(100);
		}
		assertTrue("PDF gravado em " + pdf, pdf.exists());
		// A non-zero length does not mean the writer has finished. This gives it time before the
		// header is read.
		Thread.sleep(200);
		// Every PDF file starts with the four ASCII bytes %PDF.
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.US_ASCII));
	}

	/**
	 * O envelope de impressao da NF-e 4.00 de teste (/dame/nfe-4.00.xml), autorizada em homologacao.
	 */
	public static EEnvelopeImpressao envelopeNFe(String chave) throws IOException {
		// Also used by ImpressaoImpressoraTest. The protocol number is fixed and its date is the
		// current time.
		EEnvelopeImpressao env = new EEnvelopeImpressao();
		env.setChaveAcesso(new ChaveAcesso(chave));
		env.setVersao(VERSAO_ME.NFE_4_00);
		env.setTpEmis(TIPO_EMISSAO.SEFAZ_NORMAL);
		env.setAmbiente(TIPO_AMBIENTE.HOMOLOGACAO);
		env.setNProt(135260000000001L);
		env.setDataProt(new Date());
		try (InputStream in = ImpressaoPdfTest.class.getResourceAsStream("/dame/nfe-4.00.xml")) {
			env.setXmlMensagemEletronica(IOUtils.toString(in, StandardCharsets.UTF_8));
		}
		return env;
	}
}
