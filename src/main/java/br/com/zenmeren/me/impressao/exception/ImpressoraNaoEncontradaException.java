package br.com.zenmeren.me.impressao.exception;

/**
 * Nenhuma impressora disponivel: a mensagem volta para a fila.
 */
public class ImpressoraNaoEncontradaException extends ImpressaoException {

	private static final long serialVersionUID = 7189046223152867734L;

	/**
	 * Only a message is accepted; no cause can be chained here.
	 */
	public ImpressoraNaoEncontradaException(String message) {
		super(message);
	}

}
