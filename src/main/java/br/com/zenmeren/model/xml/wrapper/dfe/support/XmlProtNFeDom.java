package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.model.xml.wrapper.nfe.IXmlProtNFe;

import org.w3c.dom.Element;

/**
 * Protocolo de NF-e/NFC-e (protNFe), com a mensagem do fisco (xMsg).
 */
public class XmlProtNFeDom extends XmlProtDFeDom implements IXmlProtNFe {

	public XmlProtNFeDom(Element prot) {
		super(prot);
	}

	@Override
	public String getMensagemFisco() {
		// infProt is looked up again from the element, the same place the parent reads.
		return texto(filho(getElemento(), "infProt"), "xMsg");
	}
}
