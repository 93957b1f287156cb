/*
 * Checks the tray icon's popup menu labels and its initial tooltip. It then checks that a
 * notification placed on the local queue changes the tooltip. bandejaDisponivel starts the trayer
 * program when there is a display but no tray area, then waits for one. The test is skipped if
 * there is still no tray area. The notification is an ENotificacao serialized with XStream and
 * queued with EnfileiradorInsistente under the oobj_nfe_notificacao name.
 */
package br.com.zenmeren.me.gui;

import static org.junit.Assert.assertEquals;

import br.com.zenmeren.me.controle.MonitorConectividadeDaemon.STATUS_CONEXAO;
import br.com.zenmeren.me.entidade.ENotificacao;
import br.com.zenmeren.me.entidade.ENotificacao.NIVEL;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;

import com.thoughtworks.xstream.XStream;

import java.awt.GraphicsEnvironment;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/**
 * O icone da bandeja: o menu e as notificacoes que chegam pela fila local (precisa de tela com uma area
 * de notificacao; sob Xvfb o teste sobe o "trayer" quando ele existe).
 */
public class PerifericoTrayIconTest {

	private static boolean bandejaDisponivel() throws Exception {
		if (GraphicsEnvironment.isHeadless()) {
			return false;
		}
		// trayer is launched only when no tray is supported and the binary is executable. Support
		// is then polled up to 50 times, 100 ms apart.
		if (!SystemTray.isSupported() && new File("/usr/bin/trayer").canExecute()) {
			new ProcessBuilder("/usr/bin/trayer").start();
			for (int i = 0; i < 50 && !SystemTray.isSupported(); i++) {
				Thread.sleep(100);
			}
		}
		return SystemTray.isSupported();
	}

	@Test
	public void menuDoIconeENotificacaoDaFilaMudaOStatus() throws Exception {
		Assume.assumeTrue("sem area de notificacao", bandejaDisponivel());
		MTPConfig.setPastaRaiz(Files.createTempDirectory("bandeja").toFile());

		PerifericoTrayIcon bandeja = PerifericoTrayIcon.getInstance();
		PopupMenu popup = bandeja.getPopup();
		List<String> itens = new ArrayList<>();
		for (int i = 0; i < popup.getItemCount(); i++) {
			itens.add(popup.getItem(i).getLabel());
		}
		// Separators show up as "-" labels, so this string pins both the item order and the
		// grouping.
		assertEquals("[Configurar, -, Modo de Emissão CTe, -, Modo de Emissão NFe, -, Modo de Emissão NFCe, -, Cancelamento, Inutilização, -, Sair]",
				itens.toString());
		// trayIcon is private, so it is read by reflection to reach the tooltip.
		Field campo = PerifericoTrayIcon.class.getDeclaredField("trayIcon");
		campo.setAccessible(true);
		TrayIcon icone = (TrayIcon) campo.get(bandeja);
		// This is the tooltip before any status notification has arrived.
		assertEquals("DFE-Connect - Motor Periférico - Conectando...", icone.getToolTip());

		ENotificacao notificacao = new ENotificacao();
		notificacao.setTitulo("Conectado");
		notificacao.setMensagem("Conexao com o servidor central restabelecida.");
		notificacao.setNivel(NIVEL.INFORMACAO);
		notificacao.setNovoStatus(STATUS_CONEXAO.CONEXAO_OK);
		new EnfileiradorInsistente("oobj_nfe_notificacao", 3).enfileirar(new XStream().toXML(notificacao));
		long limite = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for the queued CONEXAO_OK notification to change the tooltip, then
		// asserts the final value.
		while (!"DFE-Connect - Conectado.".equals(icone.getToolTip()) && System.currentTimeMillis() < limite) {
			Thread.sleep(100);
		}
		assertEquals("DFE-Connect - Conectado.", icone.getToolTip());
	}
}
