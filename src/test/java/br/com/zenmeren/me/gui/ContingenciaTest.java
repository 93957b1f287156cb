/*
 * Checks how the emission mode changes. The first test drives AcionamentoAutomaticoContingencia
 * directly. A communication failure on an NFC-e message switches GerenciamentoEmissaoNFCe to
 * offline with the configured justification, and a return to CONEXAO_OK switches it back. The
 * second test, skipped without a display, fires the NFC-e offline menu item on its own thread and
 * works the contingency window and its confirmation through Swing. It then reads what was saved in
 * the configuration that window writes to.
 */
package br.com.zenmeren.me.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.contingencia.nfce.GerenciamentoEmissaoNFCe;
import br.com.zenmeren.me.controle.MonitorConectividadeDaemon.STATUS_CONEXAO;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.gui.PerifericoTrayIcon.MNI_TIPO_EMISSAO;
import br.com.zenmeren.me.util.MOTOR_KEYS;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.nfe.MEConfig.ME_KEYS;

import java.awt.CheckboxMenuItem;
import java.awt.GraphicsEnvironment;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * O modo de emissao: a troca manual pelo menu do icone, com justificativa, e a contingencia automatica de
 * NFC-e numa falha de comunicacao.
 */
public class ContingenciaTest {

	@BeforeClass
	public static void configurar() throws Exception {
		File raiz = Files.createTempDirectory("contingencia").toFile();
		MTPConfig.setPastaRaiz(raiz);
	}

	@Test
	public void falhaDeComunicacaoAcionaAContingenciaNFCeEAReconexaoDesativa() {
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE, true);
		config.setProperty(ME_KEYS.CONTINGENCIA_AUTOMATICA_NFCE_JUSTIFICATIVA, "Falha de comunicacao com a SEFAZ");
		AcionamentoAutomaticoContingencia automatica = new AcionamentoAutomaticoContingencia(false, null);
		GerenciamentoEmissaoNFCe nfce = GerenciamentoEmissaoNFCe.getInstance();

		EMensagemCrua msg = new EMensagemCrua();
		msg.setMetaMensagem(new EMetaMensagem());
		msg.getMetaMensagem().setModelo(MODELO_ME.NFCE);
		// A failure on an NFC-e message moves the NFC-e mode to OFF_NFCE, with the justification
		// set above and a nonzero start timestamp.
		automatica.falhaComunicacaoDetectada(msg);
		assertEquals(TIPO_EMISSAO.OFF_NFCE, nfce.getTipoEmissaoNFCe());
		assertEquals("Falha de comunicacao com a SEFAZ", nfce.getJustificativa());
		assertTrue(nfce.getTimestampAcionamento() > 0);

		// A change from INTERNET_FORA to CONEXAO_OK restores SEFAZ_NORMAL and resets the timestamp
		// to 0.
		automatica.statusChange(STATUS_CONEXAO.INTERNET_FORA, STATUS_CONEXAO.CONEXAO_OK);
		assertEquals(TIPO_EMISSAO.SEFAZ_NORMAL, nfce.getTipoEmissaoNFCe());
		assertEquals(0, nfce.getTimestampAcionamento());
	}

	/**
	 * Reads a private field declared on the object's own class. A field declared only in a
	 * superclass is not found and throws NoSuchFieldException.
	 */
	static <T> T campo(Object dono, String nome) throws Exception {
		Field f = dono.getClass().getDeclaredField(nome);
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		T valor = (T) f.get(dono);
		return valor;
	}

	/**
	 * Polls every 50 ms, for up to 10 s, for a showing window of the given type, and fails with
	 * AssertionError on timeout. When asked for JDialog it skips AcionamentoContingenciaView, so
	 * the confirmation dialog is returned instead.
	 */
	private static Window esperarJanela(Class<?> tipo) throws InterruptedException {
		long limite = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < limite) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && tipo.isInstance(w) && !(w instanceof AcionamentoContingenciaView && tipo == JDialog.class)) {
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("janela nao apareceu: " + tipo);
	}

	@Test
	public void trocaManualParaOfflineNFCeGravaModoEJustificativa() throws Exception {
		// Skipped when no display is available, since the test opens real windows.
		Assume.assumeFalse("sem tela", GraphicsEnvironment.isHeadless());
		MTPConfig.getInstancePadrao().setProperty(MTP_KEYS.ATIVAR_CONTINGENCIA_AUTOMATICAMENTE, false);
		ContingenciaListener cl = new ContingenciaListener(new PopupMenu(), MOTOR_KEYS.TIPO_EMISSAO_ATIVO_NFCE, MNI_TIPO_EMISSAO.Normal_NFCE);
		CheckboxMenuItem normal = new CheckboxMenuItem(MNI_TIPO_EMISSAO.Normal_NFCE.toString(), true);
		normal.setActionCommand(TIPO_EMISSAO.SEFAZ_NORMAL.getDescricao());
		CheckboxMenuItem offline = new CheckboxMenuItem(MNI_TIPO_EMISSAO.OFFLINE.toString());
		offline.setActionCommand(TIPO_EMISSAO.OFF_NFCE.getDescricao());
		cl.listenTo(normal);
		cl.listenTo(offline);
		// a janela de acionamento ja foi aberta antes pelo menu da NF-e
		Field aberta = AcionamentoContingenciaView.class.getDeclaredField("instance");
		aberta.setAccessible(true);
		// The final assertions check that the NFC-e choice still lands in the NFC-e keys and
		// leaves the NF-e justification empty while this NF-e view is in place.
		aberta.set(null, new AcionamentoContingenciaView(new ContingenciaListener(new PopupMenu(), MOTOR_KEYS.TIPO_EMISSAO_ATIVO, MNI_TIPO_EMISSAO.Normal)));

		// o usuario marca "Offline NFC-e": a janela de acionamento pede a justificativa
		offline.setState(true);
		// The item event runs off the test thread so the test can work the windows it opens. The
		// join and isAlive check below require it to return once those windows are answered.
		Thread clique = new Thread(() -> cl.itemStateChanged(new ItemEvent(offline, ItemEvent.ITEM_STATE_CHANGED, offline, ItemEvent.SELECTED)));
		clique.start();
		AcionamentoContingenciaView tela = (AcionamentoContingenciaView) esperarJanela(AcionamentoContingenciaView.class);
		JTextArea just = campo(tela, "txtJustContingencia");
		JButton acionar = campo(tela, "btnAcionarContingencia");
		// The text is padded and contains a line break. The saved value is trimmed and each run of
		// whitespace becomes one space, giving "Sem internet na loja desde cedo".
		SwingUtilities.invokeAndWait(() -> just.setText("  Sem   internet\n na loja desde cedo "));
		// invokeLater lets the test thread go on to find the confirmation dialog the click opens,
		// instead of waiting on the click.
		SwingUtilities.invokeLater(acionar::doClick);
		// The option pane is the first component of the dialog's content pane; setting its value
		// to YES_OPTION answers the dialog.
		JOptionPane confirmacao = (JOptionPane) ((JDialog) esperarJanela(JDialog.class)).getContentPane().getComponent(0);
		SwingUtilities.invokeAndWait(() -> confirmacao.setValue(JOptionPane.YES_OPTION));
		clique.join(10000);

		assertFalse(clique.isAlive());
		assertTrue(offline.getState());
		assertFalse(normal.getState());
		// a configuracao em que a janela grava (guardada quando a classe foi carregada)
		Field gravada = AcionamentoContingenciaView.class.getDeclaredField("mtpconfig");
		gravada.setAccessible(true);
		MTPConfig config = (MTPConfig) gravada.get(null);
		assertEquals(TIPO_EMISSAO.OFF_NFCE, config.getTipoEmissao(MODELO_ME.NFCE));
		assertEquals("Sem internet na loja desde cedo", config.getString(ME_KEYS.CONTINGENCIA_JUSTIFICATIVA_NFCE));
		assertTrue(config.getLong(ME_KEYS.CONTINGENCIA_TIMESTAMP_INICIO_NFCE) > 0);
		assertEquals("", config.getString(ME_KEYS.CONTINGENCIA_JUSTIFICATIVA));
	}
}
