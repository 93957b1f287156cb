/*
 * Sets a fixed 542 by 670 size, no resizing, centering and close behaviour through Janela's
 * chained calls. It adds no components.
 */
package br.com.zenmeren.me.gui.configurador.telas;

import br.com.zenmeren.gui.swing.componentes.Janela;

public class TelaPrincipal extends Janela {

	private static final long serialVersionUID = -679442196695517887L;
	
	
	public TelaPrincipal() {
		dimensao(542, 670).naoRedimensionavel().aparecerNoMeioDaTela()
				.encerrarAoFecharJanela();
	}
	
}
