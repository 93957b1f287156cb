package oobj.nfe.negocio.envionfe;

/**
 * A SEFAZ devolveu um codigo de status que o sistema nao conhece.
 */
public class ErroNaoCatalogadoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller must handle a status code the system does not know.
	 */
	public ErroNaoCatalogadoException(String mensagem) {
		super(mensagem);
	}

	public ErroNaoCatalogadoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
