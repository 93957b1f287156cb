package br.com.zenmeren.model.xml.wrapper;

/**
 * Ajustes de um texto XML antes da leitura.
 */
public class XmlOptionsUtil {

	private XmlOptionsUtil() {
	}

	/**
	 * O XML sem o que impede a sua leitura: marca de ordem de bytes, o que venha antes do primeiro
	 * '&lt;' ou depois do ultimo '&gt;' e os caracteres de controle que o XML 1.0 nao aceita.
	 */
	public static String sanitizarXml(String xml) {
		if (xml == null) {
			return null;
		}
		int inicio = xml.indexOf('<');
		int fim = xml.lastIndexOf('>');
		// There is no '<', or the last '>' comes before the first '<', so there is nothing to cut
		// and the text is only trimmed.
		if (inicio < 0 || fim < inicio) {
			return xml.trim();
		}
		StringBuilder sb = new StringBuilder(fim - inicio + 1);
		for (int i = inicio; i <= fim; i++) {
			char c = xml.charAt(i);
			// Keeps tab, LF, CR and everything from 0x20 up.
			if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
				// The BOM, FFFE and FFFF are dropped wherever they appear.
				if (c != '\uFEFF' && c != '\uFFFE' && c != '\uFFFF') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
