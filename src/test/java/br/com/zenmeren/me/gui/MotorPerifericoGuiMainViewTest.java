/*
 * Exercises the configuration window of the peripheral's Swing application. Editing the settings
 * table and saving writes the values to the default configuration, and closing the window only
 * hides it. A cell still being edited when Salvar is clicked is committed too. Each test points
 * MTPConfig at a fresh temporary root and does its Swing work on the event thread. Each test
 * points the config at the same root again before reading values back. Both tests need a display
 * and are skipped when headless.
 */
package br.com.zenmeren.me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.LAYOUT_INTEGRACAO;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jdesktop.application.Application;
import org.junit.Assume;
import org.junit.Test;

/**
 * A janela principal de configuracao, aberta pela aplicacao JSR-296 do Motor Periferico (precisa de tela,
 * ex.: Xvfb).
 */
public class MotorPerifericoGuiMainViewTest {

	/**
	 * Depth-first search of the component tree. Each component is tested before its children, and
	 * the first match is returned, or null when nothing matches.
	 */
	private static Component achar(Container container, Predicate<Component> teste) {
		for (Component c : container.getComponents()) {
			if (teste.test(c)) {
				return c;
			}
			if (c instanceof Container) {
				Component achado = achar((Container) c, teste);
				if (achado != null) {
					return achado;
				}
			}
		}
		return null;
	}

	private static JTable acharTabela(Container container) {
		return (JTable) achar(container, c -> c instanceof JTable);
	}

	/**
	 * Matches the first column exactly or as the key followed by " (", so rows labelled with a
	 * suffix in parentheses are found too. When no row matches, it throws AssertionError rather
	 * than returning a sentinel.
	 */
	private static int linha(JTable tabela, String chave) {
		for (int i = 0; i < tabela.getRowCount(); i++) {
			String valor = tabela.getValueAt(i, 0).toString();
			if (valor.equals(chave) || valor.startsWith(chave + " (")) {
				return i;
			}
		}
		throw new AssertionError("linha nao encontrada: " + chave);
	}

	@Test
	public void gravaAsConfiguracoesAlteradasEFecharSoEscondeAJanela() throws Exception {
		Assume.assumeFalse("sem tela", GraphicsEnvironment.isHeadless());
		File raiz = Files.createTempDirectory("mtp-gui").toFile();
		MTPConfig.setPastaRaiz(raiz);

		// Launches the application. Its startup is queued on the event dispatch thread, which is
		// why the frame is read inside invokeAndWait below.
		Application.launch(MotorPerifericoGuiMain.class, new String[0]);
		final JFrame[] frame = new JFrame[1];
		// o startup roda na fila de eventos; esta tarefa roda depois dele
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				frame[0] = MotorPerifericoGuiMain.getApplication().getMainFrame();
			}
		});
		assertTrue(frame[0].isVisible());
		final JTable tabela = acharTabela(frame[0].getContentPane());
		final int[] alteradas = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				tabela.setValueAt("true", linha(tabela, LAYOUT_INTEGRACAO.LAYOUT_NFE_TXT.name()), 1);
				tabela.setValueAt("/tmp/entrada-erp", linha(tabela, MTP_KEYS.PASTA_ENTRADA.name()), 1);
				// salvar returns how many settings changed. Two cells were edited, one layout flag
				// and one folder, so the assertion below expects 2.
				alteradas[0] = ((MotorPerifericoGuiMainView.ConfiguracaoTableModel) tabela.getModel()).salvar();
				// Sends the same closing event a window manager would, so the frame's close
				// handling runs as it would for a user click.
				frame[0].dispatchEvent(new WindowEvent(frame[0], WindowEvent.WINDOW_CLOSING));
			}
		});

		assertEquals(2, alteradas[0]);
		assertFalse("fechar a janela nao encerra o Motor Periferico", frame[0].isVisible());
		// Points the config at the same folder again before reading, so the checks below look at
		// what was saved there.
		MTPConfig.setPastaRaiz(raiz);
		assertTrue(MTPConfig.getInstancePadrao().getBoolean(LAYOUT_INTEGRACAO.LAYOUT_NFE_TXT));
		// A layout flag that was never edited must stay false, which shows the save touched only
		// the changed rows.
		assertFalse(MTPConfig.getInstancePadrao().getBoolean(LAYOUT_INTEGRACAO.LAYOUT_NFE_XML_OOBJ));
		assertEquals("/tmp/entrada-erp", MTPConfig.getInstancePadrao().getString(MTP_KEYS.PASTA_ENTRADA));
	}

	@Test
	public void salvarComACelulaAindaEmEdicaoGravaOValorDigitado() throws Exception {
		Assume.assumeFalse("sem tela", GraphicsEnvironment.isHeadless());
		File raiz = Files.createTempDirectory("mtp-gui").toFile();
		MTPConfig.setPastaRaiz(raiz);

		final MotorPerifericoGuiMainView[] view = new MotorPerifericoGuiMainView[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// Built directly on the event thread. editCellAt starts an edit that is never
				// stopped, so the typed text lives only in the editor component when Salvar is
				// clicked.
				view[0] = new MotorPerifericoGuiMainView(MotorPerifericoGuiMain.getApplication());
				JTable tabela = acharTabela(view[0].getFrame().getContentPane());
				// digitado na celula, sem Enter
				tabela.editCellAt(linha(tabela, MTP_KEYS.PASTA_ENTRADA.name()), 1);
				((JTextComponent) tabela.getEditorComponent()).setText("/tmp/entrada-digitada");
			}
		});
		final AbstractButton salvar = (AbstractButton) achar(view[0].getFrame().getContentPane(),
				c -> c instanceof AbstractButton && "Salvar".equals(((AbstractButton) c).getText()));
		// Uses invokeLater, not invokeAndWait, because the click shows a message dialog that
		// blocks until answered. responder answers it from this thread.
		SwingUtilities.invokeLater(salvar::doClick);

		String aviso = PedidosViewTest.responder(JOptionPane.OK_OPTION).get(0);
		// The message starts with the count of saved settings, so "1 " shows the pending edit was
		// committed and counted.
		assertTrue(aviso, aviso.startsWith("1 "));
		MTPConfig.setPastaRaiz(raiz);
		assertEquals("/tmp/entrada-digitada", MTPConfig.getInstancePadrao().getString(MTP_KEYS.PASTA_ENTRADA));
		view[0].getFrame().dispose();
	}
}
