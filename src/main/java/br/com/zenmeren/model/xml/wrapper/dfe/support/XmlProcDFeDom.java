/*
 * Wraps a processed-document element and exposes two of its children. One is the fiscal document,
 * located by XmlDFeDom.localizarDFe; the other is the first child whose local name starts with
 * "prot". criar parses the text once and picks the NFe subclass when the located document is named
 * NFe, so its getters return the NF-e wrapper types over the same element.
 */
package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlProcNFe;

import org.w3c.dom.Element;

/**
 * Documento processado (nfeProc, cteProc, mdfeProc): o documento e o protocolo (protNFe ...).
 */
public class XmlProcDFeDom extends XmlDom implements IXmlProcDFe {

	public XmlProcDFeDom(Element proc) {
		super(proc);
	}

	/** O proc no tipo do documento que traz: NF-e e NFC-e (elemento NFe) tem tipo proprio. */
	public static XmlProcDFeDom criar(String xml) {
		Element proc = parse(xml);
		Element dfe = XmlDFeDom.localizarDFe(proc);
		// Any other local name, or no document at all, falls back to the generic wrapper.
		return dfe != null && "NFe".equals(dfe.getLocalName()) ? new NFe(proc) : new XmlProcDFeDom(proc);
	}

	protected Element getDFe() {
		return XmlDFeDom.localizarDFe(getElemento());
	}

	protected Element getProt() {
		// The prefix match returns whichever of protNFe, protCTe or protMDFe appears first among
		// the direct children.
		return filhoPorPrefixo(getElemento(), "prot");
	}

	@Override
	public XmlDFeDom getXmlDFe() {
		Element dfe = getDFe();
		return dfe != null ? new XmlDFeDom(dfe) : null;
	}

	@Override
	public XmlProtDFeDom getXmlProtDFe() {
		Element prot = getProt();
		return prot != null ? new XmlProtDFeDom(prot) : null;
	}

	/** nfeProc. */
	public static class NFe extends XmlProcDFeDom implements IXmlProcNFe {

		public NFe(Element proc) {
			super(proc);
		}

		@Override
		public XmlNFeDom getXmlDFe() {
			Element dfe = getDFe();
			return dfe != null ? new XmlNFeDom(dfe) : null;
		}

		@Override
		public XmlProtNFeDom getXmlProtDFe() {
			Element prot = getProt();
			return prot != null ? new XmlProtNFeDom(prot) : null;
		}
	}
}
