package br.com.zenmeren.util.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Leitura e escrita de documentos W3C DOM (com namespaces, como exige a assinatura digital).
 */
public class DOMUtil {

	private DOMUtil() {
	}

	public static Document parse(String xml) throws SAXException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespaces are needed by the digital signature. Without this, prefixed names lose their
		// URI.
		dbf.setNamespaceAware(true);
		try {
			// A null xml fails inside StringReader with a NullPointerException.
			return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			// Raised only when the default factory cannot build a parser, which is a setup error.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			// a leitura de um texto em memoria nao falha
			throw new IllegalStateException(e);
		}
	}

	/** O documento como texto, sem a declaracao XML. */
	public static String documentToString(Document doc) throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// The output starts at the root element, with no <?xml ...?> line.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter sw = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(sw));
		return sw.toString();
	}
}
