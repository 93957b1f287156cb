/*
 * Drives the end of the configuration assistant in two ways: through MotorPerifericoConfigHandle's
 * static property setters and persistir, and through the last screen's sequence button. Each test
 * points MTPConfig at a fresh temporary root before adding properties. Results are read back from
 * MTPConfig.getInstance for the client CNPJ. The two screen tests are skipped on a headless JVM;
 * they fetch widgets with ContingenciaTest.campo by field name and change them on the Swing event
 * thread.
 */
package br.com.zenmeren.me.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.me.controle.InstaladorMotorPeriferico;
import br.com.zenmeren.me.gui.configurador.telas.DadosImpressaoView;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.UCpfCnpj;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * O fim do assistente de configuracao (tela 5/5, "Finalizar"): os valores das telas viram a filial e suas
 * preferencias, e a instalacao passa a existir.
 */
public class MotorPerifericoConfigHandleTest {

	@Test
	public void persistirCriaAFilialComOsValoresDoAssistente() throws Exception {
		File raiz = Files.createTempDirectory("assistente").toFile();
		MTPConfig.setPastaRaiz(raiz);

		// The CNPJ goes in formatted, yet the preferences file name, getFiliais and getInstance
		// all use the bare digits 11222333000181.
		MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.CNPJ_DO_CLIENTE, "11.222.333/0001-81");
		MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.URL_FILA_CENTRAL, "http://localhost:1/nfe-motor-bus");
		MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.CERTIFICADO_TIPO, "PKCS12");
		// addPropriedadeString takes a free key, and the same key must be readable on the filial
		// config with its value PDF.
		MotorPerifericoConfigHandle.addPropriedadeString("IMPRESSORA_NORMAL_11222333000181_1", "PDF");
		MotorPerifericoConfigHandle.persistir();

		assertTrue(new File(raiz, "preferencias-11222333000181.properties").isFile());
		assertTrue(InstaladorMotorPeriferico.isInstalado(raiz));
		// Exactly one filial is expected, the CNPJ from the assistant.
		assertArrayEquals(new UCpfCnpj[] { new UCpfCnpj("11222333000181") }, MTPConfig.getFiliais());
		MTPConfig filial = MTPConfig.getInstance("11222333000181");
		assertEquals("http://localhost:1/nfe-motor-bus", filial.getString(MTP_KEYS.URL_FILA_CENTRAL));
		assertEquals("PKCS12", filial.getString(MTP_KEYS.CERTIFICADO_TIPO));
		assertEquals("PDF", filial.getString("IMPRESSORA_NORMAL_11222333000181_1"));
	}

	@Test
	public void finalizarSoComACopiaEmPdfGravaOsPdfsSemImprimir() throws Exception {
		Assume.assumeFalse("sem tela", GraphicsEnvironment.isHeadless());
		File raiz = Files.createTempDirectory("assistente").toFile();
		// o assistente grava a pasta da instalacao na pasta pessoal
		System.setProperty("user.home", raiz.getAbsolutePath());
		MTPConfig.setPastaRaiz(raiz);
		MotorPerifericoConfigHandle.addPropriedade(MTP_KEYS.CNPJ_DO_CLIENTE, "11.222.333/0001-81");

		// tela 5/5: sem impressao automatica, uma copia em PDF de cada documento na pasta
		DadosImpressaoView tela = new DadosImpressaoView();
		AbstractButton imprimir = ContingenciaTest.campo(tela, "ckbImprimirDame");
		AbstractButton pdf = ContingenciaTest.campo(tela, "rdbtnSimNestaPasta");
		JTextField pasta = ContingenciaTest.campo(tela, "textPastaPdf");
		// The widget changes and the click share one invokeAndWait, so the assertions run only
		// after the click handler has returned on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			imprimir.setSelected(false);
			pdf.setSelected(true);
			pasta.setText(new File(raiz, "pdf").getAbsolutePath());
			tela.getBotaoDeSequenciaDoFluxo().doClick();
		});

		MTPConfig filial = MTPConfig.getInstance("11222333000181");
		// Turning off automatic printing and choosing a PDF copy must give PASTA_DAME the chosen
		// folder, INSTANCIA_GRAVA_PDF_AUTORIZADOS true and INSTANCIA_FAZ_IMPRESSAO false.
		assertEquals(new File(raiz, "pdf").getAbsolutePath(), filial.getString(MTP_KEYS.PASTA_DAME));
		assertTrue(filial.getBoolean(MTP_KEYS.INSTANCIA_GRAVA_PDF_AUTORIZADOS));
		assertFalse(filial.getBoolean(MTP_KEYS.INSTANCIA_FAZ_IMPRESSAO));
	}

	@Test
	public void finalizarSemAImpressoraNormalNaoEncerraOAssistente() throws Exception {
		Assume.assumeFalse("sem tela", GraphicsEnvironment.isHeadless());
		MTPConfig.setPastaRaiz(Files.createTempDirectory("assistente").toFile());
		// The flag is set before the click so the final assertion can show that finishing without
		// a normal printer left it on.
		MotorPerifericoGui.setConfiguradorRodando(true);

		// tela 5/5: impressao automatica sem a impressora de DANFE normal escolhida
		DadosImpressaoView tela = new DadosImpressaoView();
		AbstractButton imprimir = ContingenciaTest.campo(tela, "ckbImprimirDame");
		SwingUtilities.invokeAndWait(() -> imprimir.setSelected(true));
		// invokeLater lets the test thread keep running while the click is handled, so it can poll
		// for the warning dialog.
		SwingUtilities.invokeLater(tela.getBotaoDeSequenciaDoFluxo()::doClick);
		JDialog aviso = null;
		// Polls up to 200 times at 50 ms, about 10 s, taking any showing JDialog as the warning.
		for (int i = 0; i < 200 && aviso == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog) {
					aviso = (JDialog) w;
				}
			}
		}
		SwingUtilities.invokeAndWait(aviso::dispose);
		// An empty invokeAndWait lets events queued by the dispose run before the flag is read.
		SwingUtilities.invokeAndWait(() -> { });

		assertTrue(MotorPerifericoGui.isConfiguradorRodando());
		tela.dispose();
	}
}
