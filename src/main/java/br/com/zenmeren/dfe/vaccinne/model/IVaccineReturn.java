package br.com.zenmeren.dfe.vaccinne.model;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;

import java.util.List;

/**
 * Retorno da validacao de um documento no VACCINE: situacao da requisicao e do documento,
 * mensagem, protocolo, quantidades de criticas e sugestoes e as ocorrencias. Implementado pela
 * entidade persistida br.com.zenmeren.dfe.vaccine.EVaccineRetorno.
 */
public interface IVaccineReturn {

	/**
	 * Stored by code; reading an unknown code back throws
	 * VaccineRequestStatusNaoReconhecidoException.
	 */
	VACCINE_REQUEST_STATUS getRequestStatus();

	VACCINE_STATUS getVaccineStatus();

	ChaveAcesso getChaveAcesso();

	String getMensagem();

	Long getProtocolo();

	Integer getQuantidadeSugestoes();

	Integer getQuantidadeCriticas();

	/**
	 * The wildcard lets an implementation return a list of its own occurrence type.
	 */
	List<? extends IVaccineOccurrence> getOcorrencias();

}
