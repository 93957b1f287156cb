package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEnviDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlEnviNFe;

import org.w3c.dom.Element;

/**
 * Lote de envio (enviNFe, enviCTe, enviMDFe); o documento lido dele e o do proprio lote, entao o
 * que se grava nele (QR Code) sai no texto do lote.
 */
public class XmlEnviDFeDom extends XmlDom implements IXmlEnviDFe {

	public XmlEnviDFeDom(Element envi) {
		super(envi);
	}

	/** O lote no tipo do documento que traz: NF-e e NFC-e (elemento NFe) tem tipo proprio. */
	public static XmlEnviDFeDom criar(String xml) {
		Element envi = parse(xml);
		Element dfe = XmlDFeDom.localizarDFe(envi);
		// Only the local name of the document found in the batch picks the type. A batch whose
		// document is not found, or is CTe or MDFe, gets the generic wrapper.
		return dfe != null && "NFe".equals(dfe.getLocalName()) ? new NFe(envi) : new XmlEnviDFeDom(envi);
	}

	@Override
	public String getVersao() {
		return getElemento().getAttribute("versao");
	}

	@Override
	public XmlDFeDom getDFe() {
		Element dfe = XmlDFeDom.localizarDFe(getElemento());
		return dfe != null ? new XmlDFeDom(dfe) : null;
	}

	@Override
	public void setDFe(IXmlDFe dfe) {
		Element atual = XmlDFeDom.localizarDFe(getElemento());
		Element novo = ((XmlDom) dfe).getElemento();
		// Nothing happens when the batch has no document or already holds this same element.
		if (atual != null && atual != novo) {
			// importNode makes a deep copy into the batch's own document, so later edits through
			// the passed wrapper do not reach the batch.
			atual.getParentNode().replaceChild(atual.getOwnerDocument().importNode(novo, true), atual);
		}
	}

	/** enviNFe. */
	public static class NFe extends XmlEnviDFeDom implements IXmlEnviNFe {

		public NFe(Element envi) {
			super(envi);
		}

		@Override
		public XmlNFeDom getDFe() {
			Element dfe = XmlDFeDom.localizarDFe(getElemento());
			return dfe != null ? new XmlNFeDom(dfe) : null;
		}
	}
}
