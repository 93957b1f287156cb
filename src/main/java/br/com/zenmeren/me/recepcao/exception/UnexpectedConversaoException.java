package br.com.zenmeren.me.recepcao.exception;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Erros inesperados durante a conversao, tratados tambem como erros de arquivo
 * por parte do usuario do sistema.
 */
public class UnexpectedConversaoException extends ConversaoException {

	private static final long serialVersionUID = 2016680186724694625L;

	public UnexpectedConversaoException(Mensagem mensagem, String message, Throwable cause) {
		super(mensagem, message, cause);
	}

	public UnexpectedConversaoException(Mensagem mensagem, String message) {
		super(mensagem, message);
	}

	public UnexpectedConversaoException(Mensagem mensagem, Throwable cause) {
		super(mensagem, cause);
	}

	public UnexpectedConversaoException(Mensagem mensagem) {
		super(mensagem);
	}

}
