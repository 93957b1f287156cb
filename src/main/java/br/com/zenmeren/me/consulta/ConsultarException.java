package br.com.zenmeren.me.consulta;

import org.utils.core.mensagem.Mensagem;

/**
 * Falha na consulta da situacao de um DF-e na SEFAZ.
 */
public class ConsultarException extends br.com.zenmeren.util.exception.ConsultarException {

	private static final long serialVersionUID = 1L;

	private final Mensagem mensagem;

	public ConsultarException(Mensagem mensagem, Throwable causa) {
		// String.valueOf keeps a null mensagem from failing here. The exception text is then
		// "null".
		super(String.valueOf(mensagem), causa);
		this.mensagem = mensagem;
	}

	public Mensagem getMensagem() {
		return mensagem;
	}
}
