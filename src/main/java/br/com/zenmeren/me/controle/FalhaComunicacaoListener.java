/*
 * Callback for a detected communication failure, given the raw message involved.
 */
package br.com.zenmeren.me.controle;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

public interface FalhaComunicacaoListener {

	public void falhaComunicacaoDetectada(EMensagemCrua mensagemCrua);
	
}
