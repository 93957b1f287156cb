package br.com.zenmeren.model.xml.wrapper.nfe;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEnviDFe;

/**
 * Lote de envio de NF-e/NFC-e (enviNFe).
 */
public interface IXmlEnviNFe extends IXmlEnviDFe {

	@Override
	IXmlNFe getDFe();

	/**
	 * Delegates to setDFe, so nothing changes when the batch has no NFe.
	 */
	default void setNFe(IXmlNFe nfe) {
		setDFe(nfe);
	}

}
