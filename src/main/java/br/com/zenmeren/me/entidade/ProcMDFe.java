package br.com.zenmeren.me.entidade;

/**
 * Representa um PROC de MDF-e
 */
public interface ProcMDFe extends ProcDFe {

	/**
	 * Narrows the return type so MDF-e callers get the MDF-e message without casting.
	 */
	@Override
	MensagemEletronicaXmlMdfe getDFe();

}
