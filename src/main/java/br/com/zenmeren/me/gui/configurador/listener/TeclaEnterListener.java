package br.com.zenmeren.me.gui.configurador.listener;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;

/**
 * Aciona o botao informado quando a tecla Enter e pressionada.
 */
public class TeclaEnterListener extends KeyAdapter {

	private final JButton botao;

	public TeclaEnterListener(JButton botao) {
		this.botao = botao;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Does nothing for a null or disabled button. doClick fires its action listeners as a
		// mouse click would.
		if (e.getKeyCode() == KeyEvent.VK_ENTER && botao != null && botao.isEnabled()) {
			botao.doClick();
		}
	}
}
