package br.com.zenmeren.dfe.vaccinne.exception;

/**
 * Codigo de status do VACCINE que o programa nao conhece.
 */
public class VaccineStatusNaoReconhecidoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers of VACCINE_STATUS.fromCodigo must handle it.
	 */
	public VaccineStatusNaoReconhecidoException(String mensagem) {
		super(mensagem);
	}
}
