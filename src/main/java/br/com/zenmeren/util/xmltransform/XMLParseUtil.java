package br.com.zenmeren.util.xmltransform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Recortes de XML feitos sobre o texto, sem montar a arvore.
 */
public class XMLParseUtil {

	/**
	 * (?![?!]) skips <?xml ...?> and <!DOCTYPE ...>. Names may hold letters, digits, _, ., : and
	 * -.
	 */
	private static final Pattern RAIZ = Pattern.compile("<(?![?!])([\\w.:-]+)");

	private XMLParseUtil() {
	}

	public static Document dom4jParseDocument(File arquivo) throws IOException, DocumentException {
		// Missing paths and directories both give FileNotFoundException with the absolute path.
		if (!arquivo.isFile()) {
			throw new FileNotFoundException(arquivo.getAbsolutePath());
		}
		return new SAXReader().read(arquivo);
	}

	/** O primeiro elemento com o nome (com ou sem prefixo), do inicio ao fim da tag; null quando nao ha. */
	public static String buscarPrimeiraTag(String xml, String tag) {
		if (xml == null) {
			return null;
		}
		Matcher m = Pattern.compile("<(\\w+:)?" + Pattern.quote(tag) + "(\\s[^>]*)?(/>|>.*?</(\\w+:)?" + Pattern.quote(tag)
				+ "\\s*>)", Pattern.DOTALL).matcher(xml);
		// Returns the whole element, tags included.
		return m.find() ? m.group() : null;
	}

	/**
	 * Envolve o XML (sem a declaracao) num elemento. A abertura pode levar atributos, ex.:
	 * {@code encloseInTag(xml, "NFe xmlns=\"...\"")}.
	 */
	public static String encloseInTag(String xml, String abertura) {
		// The declaration is removed only at the very start. A null xml or abertura throws
		// NullPointerException.
		String conteudo = xml.trim().replaceFirst("^<\\?xml[^>]*\\?>", "");
		// Example: abertura "a b=\"1\"" gives <a b="1">conteudo</a>.
		String nome = abertura.trim().split("\\s+")[0];
		return "<" + abertura.trim() + ">" + conteudo + "</" + nome + ">";
	}

	/** O nome (com prefixo, se houver) do elemento raiz; null quando o texto nao tem elementos. */
	public static String getNomeTagRaiz(String xml) {
		if (xml == null) {
			return null;
		}
		// Comments are dropped first. Otherwise a tag inside one, as in <!-- <x> --><NFe>, would
		// be taken as the root.
		Matcher m = RAIZ.matcher(xml.replaceAll("(?s)<!--.*?-->", ""));
		return m.find() ? m.group(1) : null;
	}
}
