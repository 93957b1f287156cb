/*
 * Narrows the generic processed-document wrapper so its document and protocol getters return the
 * NF-e types.
 */
package br.com.zenmeren.model.xml.wrapper.nfe;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcDFe;

/**
 * NF-e/NFC-e processada (nfeProc).
 */
public interface IXmlProcNFe extends IXmlProcDFe {

	@Override
	IXmlNFe getXmlDFe();

	@Override
	IXmlProtNFe getXmlProtDFe();

}
