package br.com.zenmeren.dfe.vaccinne.model;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineStatusNaoReconhecidoException;

/**
 * Situacao de um documento quanto a validacao no VACCINE, gravada pelo codigo.
 */
public enum VACCINE_STATUS {

	/** Documento que nao passou pelo VACCINE (valor de omissao de EMeRecebida). */
	DFE_SEM_VACCINE(0);

	private final int codigoStatus;

	private VACCINE_STATUS(int codigoStatus) {
		this.codigoStatus = codigoStatus;
	}

	/**
	 * Boxed from a primitive int, so this is never null.
	 */
	public Integer getCodigoStatus() {
		return codigoStatus;
	}

	public static VACCINE_STATUS fromCodigo(Integer codigo) throws VaccineStatusNaoReconhecidoException {
		// e.g. fromCodigo(0) gives DFE_SEM_VACCINE.
		for (VACCINE_STATUS status : values()) {
			if (codigo != null && status.codigoStatus == codigo.intValue()) {
				return status;
			}
		}
		// A null or unknown code, e.g. fromCodigo(7), ends here instead of returning null.
		throw new VaccineStatusNaoReconhecidoException("Codigo de status vaccine: " + codigo);
	}
}
