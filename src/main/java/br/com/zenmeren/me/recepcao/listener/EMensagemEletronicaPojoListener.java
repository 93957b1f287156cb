/*
 * ConversorListener implementation whose handler accepts a ConversorCTeEvent and takes no action
 * on it.
 */
package br.com.zenmeren.me.recepcao.listener;

import br.com.zenmeren.util.exception.NaoEncontradoException;

public class EMensagemEletronicaPojoListener implements ConversorListener {

	

	@Override
	public void handleConversorEventoCTe(ConversorCTeEvent event) throws NaoEncontradoException {
	}

}
