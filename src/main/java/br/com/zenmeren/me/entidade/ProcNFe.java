package br.com.zenmeren.me.entidade;

/**
 * Representa um PROC de NF-e
 */
public interface ProcNFe extends ProcDFe {

	/**
	 * Narrows the return type so NF-e callers get the NF-e message without casting.
	 */
	@Override
	MensagemEletronicaXmlNfe getDFe();

}
