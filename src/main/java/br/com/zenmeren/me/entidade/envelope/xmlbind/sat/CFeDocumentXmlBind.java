package br.com.zenmeren.me.entidade.envelope.xmlbind.sat;

import br.com.zenmeren.sat.CFeDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Conversao entre o texto XML e o documento XMLBeans do CFe (leiaute do SAT, sem namespace).
 */
public final class CFeDocumentXmlBind {

	private static final CFeDocumentXmlBind instance = new CFeDocumentXmlBind();

	private CFeDocumentXmlBind() {
	}

	public static CFeDocumentXmlBind getInstance() {
		return instance;
	}

	public CFeDocument asDocument(final String xml) throws XmlException {
		// Forcing the document type makes XMLBeans build a CFeDocument from this text, since the
		// layout has no namespace to select the type by.
		return CFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CFeDocument.type));
	}

	public String asString(final CFeDocument document) {
		return document.xmlText();
	}
}
