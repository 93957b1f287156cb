package oobj.nfe.util;

import br.com.zenmeren.util.xml.DOMUtil;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

/**
 * Texto dos documentos fiscais em DOM.
 */
public class XmlNFE {

	private XmlNFE() {
	}

	/** O documento como texto, sem declaracao XML e sem indentacao (que quebraria a assinatura). */
	public static String w3cToString(Document doc) {
		try {
			// The writer's checked error becomes IllegalStateException, and the cause is kept.
			return DOMUtil.documentToString(doc);
		} catch (TransformerException e) {
			throw new IllegalStateException("Falha ao escrever o documento: " + e.getMessage(), e);
		}
	}
}
