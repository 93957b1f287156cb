/*
 * Shared, stateless factory that parses an nfeProc XML string into a DOM and wraps it as the NF-e
 * processed-document view.
 */
package br.com.zenmeren.model.xml.wrapper.nfe;

import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlDom;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlProcDFeDom;

/**
 * Wrappers dos XML de NF-e/NFC-e.
 */
public class XmlNFeWrapperFactory {

	private static final XmlNFeWrapperFactory INSTANCE = new XmlNFeWrapperFactory();

	private XmlNFeWrapperFactory() {
	}

	public static XmlNFeWrapperFactory getInstance() {
		return INSTANCE;
	}

	/** nfeProc. */
	public IXmlProcNFe getXmlProcDFe(String xml) {
		// Each call builds a new wrapper over the parsed text.
		return new XmlProcDFeDom.NFe(XmlDom.parse(xml));
	}
}
