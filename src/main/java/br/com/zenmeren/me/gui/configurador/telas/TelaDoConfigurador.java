/*
 * Contract for wizard screens linked in both directions, each exposing the button that advances
 * the flow.
 */
package br.com.zenmeren.me.gui.configurador.telas;

import javax.swing.JButton;

public interface TelaDoConfigurador {

	public void setProximaTela(TelaDoConfigurador proximo);

	public void setTelaAnterior(TelaDoConfigurador anterior);
	
	public TelaDoConfigurador getProximaTela();

	public TelaDoConfigurador getTelaAnterior();
	
	public JButton getBotaoDeSequenciaDoFluxo();
}
