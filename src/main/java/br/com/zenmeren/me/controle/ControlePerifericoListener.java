/*
 * Callback that receives an EMensagemProcessavel once its conversion has finished.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;

public interface ControlePerifericoListener {
	public void conversaoConcluidaListener(EMensagemProcessavel msg);
}
