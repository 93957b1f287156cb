package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base dos wrappers que leem um trecho de XML de documento fiscal pelo nome local dos elementos,
 * o que serve a todas as versoes de um leiaute (o namespace e o mesmo em todas).
 */
public abstract class XmlDom {

	private final Element elemento;

	protected XmlDom(Element elemento) {
		this.elemento = elemento;
	}

	protected XmlDom(String xml) {
		this(parse(xml));
	}

	public Element getElemento() {
		return elemento;
	}

	/** O elemento raiz do XML; DTD e entidades externas recusados. */
	public static Element parse(String xml) {
		// Null fails here with its own message instead of inside the parser.
		if (xml == null) {
			throw new XmlWrapperException("XML nulo");
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Required: without namespace awareness getLocalName returns null and every lookup by
			// name fails.
			dbf.setNamespaceAware(true);
			// Any DOCTYPE makes parsing fail, reported as XmlWrapperException.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Trimmed because whitespace before the XML declaration is a parse error.
			return db.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
		} catch (Exception e) {
			throw new XmlWrapperException("XML invalido: " + e.getMessage(), e);
		}
	}

	/** O primeiro filho direto com o nome local, ou null. */
	public static Element filho(Element pai, String nome) {
		// Accepts a null parent so chains like filho(filho(inf, "emit"), "enderEmit") need no
		// checks.
		if (pai == null) {
			return null;
		}
		for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && nome.equals(n.getLocalName())) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Direct children only, in document order; an empty list for a null parent, never null.
	 */
	public static List<Element> filhos(Element pai, String nome) {
		List<Element> lista = new ArrayList<Element>();
		if (pai != null) {
			for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE && nome.equals(n.getLocalName())) {
					lista.add((Element) n);
				}
			}
		}
		return lista;
	}

	/** O primeiro filho direto elemento, qualquer que seja o nome, ou null. */
	public static Element primeiroFilho(Element pai) {
		for (Node n = pai == null ? null : pai.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	/** O proximo irmao elemento, ou null. */
	public static Element proximo(Element e) {
		// e must not be null.
		for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	/** O primeiro filho cujo nome local comeca pelo prefixo (evento, eventoCTe ...), ou null. */
	public static Element filhoPorPrefixo(Element pai, String prefixo) {
		for (Element e = primeiroFilho(pai); e != null; e = proximo(e)) {
			// Case-sensitive. The local name is non-null because elements are namespace aware
			// (parsed or created with createElementNS).
			if (e.getLocalName().startsWith(prefixo)) {
				return e;
			}
		}
		return null;
	}

	/** O texto do primeiro filho direto com um dos nomes locais dados, ou null. */
	public static String texto(Element pai, String... nomes) {
		for (String nome : nomes) {
			// The order of nomes is the priority: the first element present wins, even if its text
			// is empty.
			Element e = filho(pai, nome);
			if (e != null) {
				return e.getTextContent().trim();
			}
		}
		return null;
	}

	/** O elemento serializado, com os namespaces que usa e sem declaracao XML. */
	public static String xmlText(Element e, boolean declaracao) {
		try {
			// A new Transformer on each call, since a Transformer must not be shared between
			// threads.
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaracao ? "no" : "yes");
			// Output goes to a Writer, so this only sets the encoding named in the declaration.
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter sw = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(sw));
			return sw.toString();
		} catch (Exception ex) {
			throw new XmlWrapperException("Falha ao serializar o XML: " + ex.getMessage(), ex);
		}
	}

	protected String texto(String... nomes) {
		return texto(elemento, nomes);
	}

	/** O elemento como documento, sem declaracao XML. */
	public String getXmlText() {
		return xmlText(elemento, false);
	}

	/**
	 * @param declaracao com a declaracao XML no inicio
	 */
	public String getXmlText(boolean declaracao) {
		return xmlText(elemento, declaracao);
	}

	/**
	 * O conteudo do elemento como o xmlText() de um tipo XMLBeans: os atributos e os filhos dentro de
	 * &lt;xml-fragment&gt;, forma que o Factory.parse do tipo gerado le de volta.
	 */
	public String getXmlFragmento() {
		try {
			XmlCursor cursor = XmlObject.Factory.parse(xmlText(elemento, false)).newCursor();
			try {
				// Moves from the document start to the root element, whose xmlText() gives the
				// fragment.
				cursor.toFirstChild();
				return cursor.getObject().xmlText();
			} finally {
				// A cursor holds resources until it is disposed, even when xmlText() throws.
				cursor.dispose();
			}
		} catch (XmlException e) {
			throw new XmlWrapperException("Falha ao serializar o XML: " + e.getMessage(), e);
		}
	}
}
