package br.com.zenmeren.util.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Ajudas para montar e ler XML com dom4j. Os elementos sao procurados pelo nome local, sem levar em conta o namespace.
 */
public class Dom4JUtil {

	private static final Logger LOGGER = Logger.getLogger(Dom4JUtil.class);

	private Dom4JUtil() {
	}

	public static Document parse(String xml) throws DocumentException {
		return DocumentHelper.parseText(xml);
	}

	/** Como {@link #parse(String)}, mas um XML invalido da null. */
	public static Document parseQuietly(String xml) {
		try {
			// A null xml gives null without parsing. Only DocumentException is swallowed.
			return xml == null ? null : parse(xml);
		} catch (DocumentException e) {
			// Logged at debug only, so invalid input leaves no trace at higher log levels.
			LOGGER.debug("XML invalido: " + e.getMessage());
			return null;
		}
	}

	/** Um documento novo com o elemento raiz do nome dado. */
	public static Document createDocument(String raiz) {
		Document doc = DocumentHelper.createDocument();
		doc.addElement(raiz);
		return doc;
	}

	/** Acrescenta ao pai um elemento, no namespace do pai. */
	public static Element createElement(Element pai, String nome) {
		// The child gets the parent's namespace URI, so it stays in the parent's namespace.
		return pai.addElement(nome, pai.getNamespaceURI());
	}

	/** Acrescenta ao pai um elemento com o texto; texto null deixa o elemento vazio. */
	public static Element createElement(Element pai, String nome, String texto) {
		Element e = createElement(pai, nome);
		if (texto != null) {
			e.setText(texto);
		}
		return e;
	}

	/** O primeiro filho (direto) com o nome local, sem distinguir maiusculas (o JSON proprio chega em minusculas), ou null. */
	public static Element getElementByName(Element pai, String nome) {
		if (pai == null) {
			return null;
		}
		// Only direct children are searched. getName is the local name, so prefixes do not count.
		for (Iterator<?> it = pai.elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			// Example: nome "ide" matches <IDE> and <nfe:ide>, but not <ideX>.
			if (e.getName().equalsIgnoreCase(nome)) {
				return e;
			}
		}
		return null;
	}

	/** Os filhos (diretos) com o nome local, sem distinguir maiusculas. */
	public static List<Element> getElementsByName(Element pai, String nome) {
		List<Element> lista = new ArrayList<Element>();
		if (pai != null) {
			for (Iterator<?> it = pai.elementIterator(); it.hasNext();) {
				Element e = (Element) it.next();
				if (e.getName().equalsIgnoreCase(nome)) {
					lista.add(e);
				}
			}
		}
		return lista;
	}

	/** O texto do primeiro filho com o nome local, ou null quando ele nao existe. */
	public static String getElementContent(Element pai, String nome) {
		Element e = getElementByName(pai, nome);
		return e == null ? null : e.getText();
	}

	/** Retira do pai os filhos com o nome local. */
	public static void removeElement(Element pai, String nome) {
		// The list is built first, so removing does not disturb the iteration. A null pai removes
		// nothing.
		for (Element e : getElementsByName(pai, nome)) {
			pai.remove(e);
		}
	}

	/** O primeiro elemento do XML, em qualquer nivel, com o nome local dado, ou null. */
	public static Element findTag(String xml, String nome) throws DocumentException {
		return findTag(parse(xml).getRootElement(), nome);
	}

	private static Element findTag(Element e, String nome) {
		// Unlike the getters above, the name match here is case-sensitive. The search is
		// depth-first, in document order.
		if (e.getName().equals(nome)) {
			return e;
		}
		for (Iterator<?> it = e.elementIterator(); it.hasNext();) {
			Element achado = findTag((Element) it.next(), nome);
			if (achado != null) {
				return achado;
			}
		}
		return null;
	}

	/** Troca, no XML, o primeiro elemento com o nome (com ou sem prefixo) pelo XML dado. */
	public static String replaceTags(String nome, String novoXml, String xml) {
		// Matches <nome>, <p:nome attr> and <nome/>. The name must end at whitespace, / or >, so
		// <nomeX> is skipped.
		Pattern p = Pattern.compile("<(\\w+:)?" + Pattern.quote(nome) + "(\\s[^>]*)?(/>|>.*?</(\\w+:)?" + Pattern.quote(nome)
				+ "\\s*>)", Pattern.DOTALL);
		Matcher m = p.matcher(xml);
		if (!m.find()) {
			// With no match the input comes back unchanged.
			return xml;
		}
		// DOTALL lets .*? span lines. The lazy match ends at the first closing tag with that name.
		return xml.substring(0, m.start()) + novoXml + xml.substring(m.end());
	}
}
