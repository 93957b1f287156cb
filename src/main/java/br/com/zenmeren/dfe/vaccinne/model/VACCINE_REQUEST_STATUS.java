package br.com.zenmeren.dfe.vaccinne.model;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineRequestStatusNaoReconhecidoException;

/**
 * Situacao da requisicao feita ao VACCINE, gravada pelo codigo. Os codigos sao os que o servico
 * devolve; nenhum e nomeado pelo programa.
 */
public enum VACCINE_REQUEST_STATUS {
	;

	private int codigoStatus;

	public Integer getCodigoStatus() {
		return codigoStatus;
	}

	public static VACCINE_REQUEST_STATUS fromCodigo(Integer codigo) throws VaccineRequestStatusNaoReconhecidoException {
		// A null code never matches.
		for (VACCINE_REQUEST_STATUS status : values()) {
			if (codigo != null && status.codigoStatus == codigo.intValue()) {
				return status;
			}
		}
		// Reached for a null or unmatched code; the message carries the code as given.
		throw new VaccineRequestStatusNaoReconhecidoException("Codigo de status da requisicao vaccine: " + codigo);
	}
}
