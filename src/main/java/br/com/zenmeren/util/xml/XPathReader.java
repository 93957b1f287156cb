package br.com.zenmeren.util.xml;

import java.util.Collections;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Consultas XPath sobre um XML ou um no DOM. Expressoes invalidas lancam IllegalArgumentException.
 */
public class XPathReader {

	private final Node raiz;
	/**
	 * One XPath per reader, evaluated against raiz on every call.
	 */
	private final XPath xpath = XPathFactory.newInstance().newXPath();
	/** Caminhos por chave logica: uma chave daqui e lida pelo seu caminho. */
	private final Map<String, String> caminhos;

	public XPathReader(String xml) throws SAXException {
		this(DOMUtil.parse(xml));
	}

	public XPathReader(Node raiz) {
		this(raiz, Collections.<String, String>emptyMap());
	}

	/**
	 * @param caminhos os caminhos XPath por chave logica (ver XPathConfigFactory)
	 */
	public XPathReader(Node raiz, Map<String, String> caminhos) {
		this.raiz = raiz;
		// Stored as given. getValorString needs it to be non-null.
		this.caminhos = caminhos;
	}

	private Object avaliar(String expressao, javax.xml.namespace.QName tipo) {
		try {
			// Relative expressions are evaluated from raiz.
			return xpath.evaluate(expressao, raiz, tipo);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("XPath invalido: " + expressao, e);
		}
	}

	/** O primeiro no encontrado, ou null. */
	public Node getNode(String expressao) {
		// Expressions here are used as written. Only getValorString maps logical keys.
		return (Node) avaliar(expressao, XPathConstants.NODE);
	}

	public NodeList getNodeList(String expressao) {
		return (NodeList) avaliar(expressao, XPathConstants.NODESET);
	}

	/** O texto do primeiro no encontrado; null quando nao ha no. */
	public String getValorString(String expressao) {
		// A key present in caminhos is replaced by its path. Any other text is taken as the XPath
		// itself.
		Node node = getNode(caminhos.containsKey(expressao) ? caminhos.get(expressao) : expressao);
		// getTextContent joins the text of all descendants.
		return node == null ? null : node.getTextContent();
	}
}
