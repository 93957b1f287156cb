package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Codigo de status do VACCINE que o programa nao conhece.
 */
public class VaccineRequestStatusNaoReconhecidoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers of VACCINE_REQUEST_STATUS.fromCodigo must handle it.
	 */
	public VaccineRequestStatusNaoReconhecidoException(String mensagem) {
		super(mensagem);
	}
}
