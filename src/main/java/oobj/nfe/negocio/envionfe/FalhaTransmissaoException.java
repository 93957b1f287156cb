package oobj.nfe.negocio.envionfe;

/**
 * A mensagem foi entregue, mas a SEFAZ nao a processou (falha SOAP do servidor).
 */
public class FalhaTransmissaoException extends Exception {

	private static final long serialVersionUID = 1L;

	public FalhaTransmissaoException(String mensagem) {
		super(mensagem);
	}

	/**
	 * The cause keeps the SOAP fault or error behind the refused processing.
	 */
	public FalhaTransmissaoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
