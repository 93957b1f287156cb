/*
 * ConversaoException built only from a Mensagem, whose description becomes the exception message.
 */
package br.com.zenmeren.me.recepcao.exception;

import br.com.zenmeren.mensagem.Mensagem;

public class DigitoVerificadorInvalidoException extends ConversaoException {
	public DigitoVerificadorInvalidoException(Mensagem mensagem) {
		super(mensagem);
	}
}
