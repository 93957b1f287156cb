package oobj.nfe.negocio.envionfe;

/**
 * O retorno da SEFAZ nao foi entendido pelo sistema.
 */
public class RespostaInvalidaException extends Exception {

	private static final long serialVersionUID = 1L;

	public RespostaInvalidaException(String mensagem) {
		super(mensagem);
	}

	/**
	 * The cause keeps the parse error behind the response that was not understood.
	 */
	public RespostaInvalidaException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
