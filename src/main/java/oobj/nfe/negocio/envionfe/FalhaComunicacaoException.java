package oobj.nfe.negocio.envionfe;

/**
 * Nao foi possivel falar com o web service da SEFAZ (conexao, HTTP).
 */
public class FalhaComunicacaoException extends Exception {

	private static final long serialVersionUID = 1L;

	public FalhaComunicacaoException(String mensagem) {
		super(mensagem);
	}

	/**
	 * The cause keeps the connection or HTTP error that stopped the call.
	 */
	public FalhaComunicacaoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
