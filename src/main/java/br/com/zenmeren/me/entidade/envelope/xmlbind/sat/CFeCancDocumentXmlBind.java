package br.com.zenmeren.me.entidade.envelope.xmlbind.sat;

import br.com.zenmeren.sat.CFeCancDocument;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Conversao entre o texto XML e o documento XMLBeans do CFeCanc (leiaute do SAT, sem namespace).
 */
public final class CFeCancDocumentXmlBind {

	private static final CFeCancDocumentXmlBind instance = new CFeCancDocumentXmlBind();

	private CFeCancDocumentXmlBind() {
	}

	public static CFeCancDocumentXmlBind getInstance() {
		return instance;
	}

	public CFeCancDocument asDocument(final String xml) throws XmlException {
		// Forcing the document type makes XMLBeans build a CFeCancDocument from this text, since
		// the layout has no namespace to select the type by.
		return CFeCancDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CFeCancDocument.type));
	}

	public String asString(final CFeCancDocument document) {
		return document.xmlText();
	}
}
