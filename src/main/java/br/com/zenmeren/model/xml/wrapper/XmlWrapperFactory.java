package br.com.zenmeren.model.xml.wrapper;

import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEnviDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlDFeDom;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlDom;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlEnviDFeDom;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlNFeDom;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlProcDFeDom;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlProcEventoDFeDom;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;

import org.w3c.dom.Element;

/**
 * Escolhe o wrapper de um XML de documento fiscal pelo tipo do documento. NF-e e NFC-e dao os
 * tipos de model.xml.wrapper.nfe (IXmlNFe, IXmlProcNFe, IXmlEnviNFe, IXmlProcEventoNFe).
 */
public class XmlWrapperFactory {

	private static final XmlWrapperFactory INSTANCE = new XmlWrapperFactory();

	private XmlWrapperFactory() {
	}

	public static XmlWrapperFactory getInstance() {
		return INSTANCE;
	}

	/** O documento (NFe, CTe, MDFe, CFe), dado so ou dentro de um lote ou proc. */
	public IXmlDFe getXmlDFe(String xml) {
		// The search is depth-first in document order, so in a lote the first document wins. A
		// null or unparsable XML throws XmlWrapperException.
		Element dfe = XmlDFeDom.localizarDFe(XmlDom.parse(xml));
		if (dfe == null) {
			throw new XmlWrapperException("XML nao e um documento fiscal");
		}
		// NFC-e also has root element NFe, so it gets XmlNFeDom as well.
		return "NFe".equals(dfe.getLocalName()) ? new XmlNFeDom(dfe) : new XmlDFeDom(dfe);
	}

	/** O documento de um XML do tipo dado: de um proc, o documento de dentro. */
	public IXmlDFe getXmlDFe(String xml, TIPO_DOCUMENTO tipo) {
		// A null tipo reads the XML as a plain document.
		return tipo != null && tipo.isProc() ? getXmlProcDFe(xml).getXmlDFe() : getXmlDFe(xml);
	}

	/** nfeProc, cteProc, mdfeProc. */
	public IXmlProcDFe getXmlProcDFe(String xml) {
		return XmlProcDFeDom.criar(xml);
	}

	/** enviNFe, enviCTe, enviMDFe. */
	public IXmlEnviDFe getXmlEnviDFe(String xml) {
		return XmlEnviDFeDom.criar(xml);
	}

	/**
	 * procEventoNFe, procEventoCTe ou procEventoMDFe, de qualquer versao; outro documento e falha.
	 */
	public IXmlProcEventoDFe getXmlProcEventoDFe(String xml) {
		// The type is identified from the text before any DOM parsing. A null tipo means
		// unrecognized, and the message then shows null.
		TIPO_DOCUMENTO tipo = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
		if (tipo == null || !tipo.isProcEventoDFe()) {
			throw new XmlWrapperException("XML nao e um procEvento: " + tipo);
		}
		return XmlProcEventoDFeDom.criar(xml);
	}
}
