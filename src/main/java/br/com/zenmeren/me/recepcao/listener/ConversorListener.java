/*
 * Callback contract for receiving ConversorCTeEvent instances; a handler may report failure with
 * NaoEncontradoException.
 */
package br.com.zenmeren.me.recepcao.listener;

import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.util.EventListener;

public interface ConversorListener extends EventListener{
	
	
	void handleConversorEventoCTe(ConversorCTeEvent event) throws NaoEncontradoException;

}
