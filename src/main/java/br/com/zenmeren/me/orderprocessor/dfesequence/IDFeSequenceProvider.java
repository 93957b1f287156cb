package br.com.zenmeren.me.orderprocessor.dfesequence;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceCacheModel;
import br.com.zenmeren.localdatabase.sequence.DFeSequenceModel;
import br.com.zenmeren.me.orderprocessor.nfeconvert.NFeConversionException;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.List;

/**
 * Contract for issuing invoice numbers per cnpj, modelo and serie, and for exporting and restoring
 * the stored sequences and order cache.
 */
public interface IDFeSequenceProvider {
	/**
	 * Obtem um novo número de nota baseado no atual para um cnpj, modelo e serie especificados.
	 * @param orderId id do pedido
	 * @param cnpj cnpj do emissor da Nota
	 * @param modelo o codigo modelo da Nota
	 * @param serie o serie da Nota
	 * @param tipoAmbiente o tipo de ambiente
	 * @param eventualmenteUsarMesmoCodigoCasoExista se eh para usar o mesmo codigo, caso ele ja exista para o orderId e cnpj informados
	 * @return o novo numero a ser usado na Nota
	 * @throws NFeConversionException
	 */
	public DFeSequenceModel next(String orderId, UCpfCnpj cnpj, MODELO_ME modelo, Integer serie, TIPO_AMBIENTE tipoAmbiente,
			boolean eventualmenteUsarMesmoCodigoCasoExista) throws NFeConversionException;


	/**
	 * Obtem todos os registros de DFe sequence da base de persistencia.
	 * @return lista de registros de DFe Sequence
	 * @throws NFeConversionException
	 */
	public List<DFeSequenceModel> allDFeSequence() throws NFeConversionException;

	/**
	 * Obtem a lista do cache de sequence
	 * @return lista de registros de DFe Sequence Cache
	 * @throws NFeConversionException
	 */
	public List<DFeSequenceCacheModel> allDFeSequenceCache() throws NFeConversionException;

	/**
	 * Reinicializa a tabela de sequencia das Notas
	 * @param listaDFeSequence lista de registros de DFe Sequence
	 * @param listaDFeSequenceCache lista de registros de DFe Sequence Cache
	 * @throws NFeConversionException
	 */
	public void reinicializa(List<DFeSequenceModel> listaDFeSequence, List<DFeSequenceCacheModel> listaDFeSequenceCache)
			throws NFeConversionException;
}
