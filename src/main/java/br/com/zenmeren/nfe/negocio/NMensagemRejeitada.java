/*
 * Business class for EMensagemRejeitada that uses only the inherited persistence methods.
 */
package br.com.zenmeren.nfe.negocio;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.me.entidade.EMensagemRejeitada;

/**
 * Negocio das mensagens rejeitadas na recepcao (eng_mensagem_rejeitada).
 */
public class NMensagemRejeitada extends ObjetoNegocio<EMensagemRejeitada> {

	private static final long serialVersionUID = -8468160815430936727L;

	/**
	 * Taken from the factory, like the other business classes, rather than built with new.
	 */
	public static NMensagemRejeitada getInstance() {
		return FactoryUtil.getFactory().get(NMensagemRejeitada.class);
	}
}
