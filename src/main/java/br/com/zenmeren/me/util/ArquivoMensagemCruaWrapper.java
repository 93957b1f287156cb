/*
 * Adapts an EMensagemCrua to ArquivoWrapper: the name is read and written through its meta
 * message, and the content is its raw string.
 */
package br.com.zenmeren.me.util;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

public class ArquivoMensagemCruaWrapper implements ArquivoWrapper<String> {

	private final EMensagemCrua msg;
	
	public ArquivoMensagemCruaWrapper(EMensagemCrua msg) {
		this.msg = msg;
	}
	
	@Override
	public String getNome() {
		return msg.getMetaMensagem().getNome();
	}


	/**
	 * Renaming changes the wrapped message's meta name itself, so the new name is seen by anyone
	 * holding that message.
	 */
	@Override
	public void setNome(String nome) {
		this.msg.getMetaMensagem().setNome(nome);
	}

	@Override
	public String getConteudo() {
		return this.msg.getConteudo();
	}
}
