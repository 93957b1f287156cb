package br.com.zenmeren.nfe.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chave de acesso dos documentos XMLBeans e dos seus textos. A montagem da chave a partir do grupo ide e a de
 * XmlBeanUtil.
 */
public class ChaveAcessoUtil extends XmlBeanUtil {

	/**
	 * Accepts any letter prefix before the 44 digits, in single or double quotes.
	 */
	private static final Pattern PADRAO_ID = Pattern.compile("Id\\s*=\\s*[\"'][A-Za-z]*(\\d{44})[\"']");
	private static final Pattern PADRAO_CH = Pattern.compile("<(?:\\w+:)?ch(?:NFe|CTe|MDFe|NF3e|BPe)>\\s*(\\d{44})\\s*<");

	protected ChaveAcessoUtil() {
	}

	/** A chave do atributo Id ("NFe" + 44 digitos, "CTe" + ...). */
	public static String getChaveAcessoFromID(String id) {
		// Strips only the leading letters, so "NFe" plus 44 digits gives the 44 digits.
		return id == null ? null : id.trim().replaceFirst("^[A-Za-z]+", "");
	}

	/** A chave do documento: do atributo Id do grupo de informacoes ou, sem ele, do elemento chNFe/chCTe/chMDFe. */
	public static String getChaveAcessoFromXML(String xml) {
		if (xml == null) {
			return null;
		}
		Matcher m = PADRAO_ID.matcher(xml);
		// The first Id match wins over any ch element.
		if (m.find()) {
			return m.group(1);
		}
		m = PADRAO_CH.matcher(xml);
		return m.find() ? m.group(1) : null;
	}
}
