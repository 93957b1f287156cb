package br.com.zenmeren.dfe.vaccinne.model;

import java.util.List;

/**
 * Uma ocorrencia (critica) do retorno do VACCINE, com o item do XML a que se refere e as
 * sugestoes de correcao. Implementado pela entidade br.com.zenmeren.dfe.vaccine.EVaccineOcorrencia.
 */
public interface IVaccineOccurrence {

	Long getSequencialOcorrencia();

	String getIdentificacaoOcorrencia();

	String getNomeOcorrencia();

	String getDescricaoOcorrencia();

	/**
	 * Kept as a Short, matching the entity's numero_item_xml column.
	 */
	Short getNItemXml();

	String getInfoXml();

	/**
	 * The entity returns a new list on each call, never null.
	 */
	List<String> getSugestoes();

}
