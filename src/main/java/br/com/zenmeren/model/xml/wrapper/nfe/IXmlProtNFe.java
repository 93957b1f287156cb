package br.com.zenmeren.model.xml.wrapper.nfe;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProtDFe;

/**
 * Protocolo de NF-e/NFC-e (protNFe/infProt), que pode trazer uma mensagem do fisco.
 */
public interface IXmlProtNFe extends IXmlProtDFe {

	/** xMsg, ou null. */
	String getMensagemFisco();

}
