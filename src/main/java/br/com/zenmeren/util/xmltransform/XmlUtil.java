package br.com.zenmeren.util.xmltransform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Leitura de valores de um XML qualquer pelo nome da tag, sobre o texto.
 */
public class XmlUtil {

	private XmlUtil() {
	}

	/** O conteudo (entre a abertura e o fechamento) do primeiro elemento com o nome; null quando nao ha. */
	public static String getConteudoPrimeiraTag(String xml, String tag) {
		if (xml == null || tag == null) {
			return null;
		}
		// Same element pattern as XMLParseUtil.buscarPrimeiraTag. Group 4 is the inner text.
		Matcher m = Pattern.compile("<(\\w+:)?" + Pattern.quote(tag) + "(\\s[^>]*)?(/>|>(.*?)</(\\w+:)?" + Pattern.quote(tag)
				+ "\\s*>)", Pattern.DOTALL).matcher(xml);
		if (!m.find()) {
			return null;
		}
		// A self-closing <tag/> gives "", while a missing tag gives null.
		return m.group(4) == null ? "" : m.group(4);
	}

	/** O conteudo da primeira tag dentro da primeira tag pai. */
	public static String getConteudoPrimeiraTagComTagPai(String xml, String tag, String tagPai) {
		// A missing parent yields null, and the outer call then returns null too.
		return getConteudoPrimeiraTag(getConteudoPrimeiraTag(xml, tagPai), tag);
	}

	/** O modelo do documento (tag mod) de um XML de NF-e, CT-e, MDF-e etc.; null quando nao ha. */
	public static String lerModeloXmlQualquer(String xml) {
		// The name must end at whitespace, / or >, so <modFrete> is not read as mod.
		String mod = getConteudoPrimeiraTag(xml, "mod");
		return mod == null ? null : mod.trim();
	}

	/** O numero do documento (nNF, nCT, nMDF ou nCFe), cortado no tamanho dado. */
	public static String obtemNumeroDfeFromXml(String xml, int tamanhoMaximo) {
		return primeiraTag(xml, tamanhoMaximo, "nNF", "nCT", "nMDF", "nCFe");
	}

	/** A serie do documento, cortada no tamanho dado. */
	public static String obtemSerieDfeFromXml(String xml, int tamanhoMaximo) {
		return primeiraTag(xml, tamanhoMaximo, "serie", "nserieSAT");
	}

	private static String primeiraTag(String xml, int tamanhoMaximo, String... tags) {
		// Tags are tried in the order given. The first one present wins, even if it is empty.
		for (String tag : tags) {
			String valor = getConteudoPrimeiraTag(xml, tag);
			if (valor != null) {
				valor = valor.trim();
				// Example: "000123" with tamanhoMaximo 3 gives "000". tamanhoMaximo must not be
				// negative.
				return valor.length() > tamanhoMaximo ? valor.substring(0, tamanhoMaximo) : valor;
			}
		}
		return null;
	}
}
