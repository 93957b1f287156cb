package oobj.nfe.negocio.envionfe;

/**
 * O lote ainda esta em processamento na SEFAZ: consultar o recibo de novo mais tarde.
 */
public class TimeoutProcessamentoLoteException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Not a failure of the batch: the same receipt can be queried again later.
	 */
	public TimeoutProcessamentoLoteException(String mensagem) {
		super(mensagem);
	}

	public TimeoutProcessamentoLoteException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
