package br.com.zenmeren.model.xml.wrapper.nfe;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEventoDFe;

/**
 * Pedido de evento de NF-e/NFC-e.
 */
public interface IXmlEventoNFe extends IXmlEventoDFe {

	/**
	 * Narrows the return to the NF-e detail.
	 */
	@Override
	IXmlDetEventoNFe getDetEvento();

}
