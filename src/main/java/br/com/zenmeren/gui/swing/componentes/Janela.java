package br.com.zenmeren.gui.swing.componentes;

import javax.swing.JFrame;

/**
 * Janela com metodos encadeaveis de configuracao.
 */
public class Janela extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Each method returns this so calls chain, for example new Janela().dimensao(800,
	 * 600).aparecerNoMeioDaTela().
	 */
	public Janela dimensao(int largura, int altura) {
		setSize(largura, altura);
		return this;
	}

	public Janela naoRedimensionavel() {
		setResizable(false);
		return this;
	}

	/**
	 * Chamar depois de dimensao, pois a centralizacao usa o tamanho atual.
	 */
	public Janela aparecerNoMeioDaTela() {
		setLocationRelativeTo(null);
		return this;
	}

	public Janela encerrarAoFecharJanela() {
		// EXIT_ON_CLOSE ends the whole JVM when this window closes.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		return this;
	}
}
