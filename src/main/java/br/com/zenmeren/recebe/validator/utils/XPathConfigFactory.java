package br.com.zenmeren.recebe.validator.utils;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.util.config.ConfigPool;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Os caminhos XPath, por chave logica, dos campos de um documento de um tipo e versao (arquivo
 * xpath-evento.properties para os eventos). Os leiautes de evento das versoes suportadas tem os
 * mesmos caminhos; o que muda de um modelo para outro sao os nomes do evento e da chave de acesso.
 */
public final class XPathConfigFactory {

	private static final String CONFIG_EVENTO = "xpath-evento";

	private XPathConfigFactory() {
	}

	/**
	 * Returns an empty map for a null type or a type that is not an event, so callers never get
	 * null.
	 */
	public static Map<String, String> getXPathConfig(String versao, TIPO_DOCUMENTO tipoDocumento) {
		Map<String, String> caminhos = new HashMap<String, String>();
		if (tipoDocumento == null || !tipoDocumento.isEvento()) {
			return caminhos;
		}
		String sufixo = sufixoModelo(tipoDocumento.getModelo());
		Properties props = ConfigPool.getConfig(CONFIG_EVENTO).getProperties();
		for (String chave : props.stringPropertyNames()) {
			// Placeholders become the model's names. For CT-e, "{evento}" gives "eventoCTe" and
			// "{chave}" gives "chCTe". An empty suffix gives "evento", "retEvento" and "chNFe".
			caminhos.put(chave, props.getProperty(chave).trim()
					.replace("{evento}", "evento" + sufixo)
					.replace("{retorno}", "retEvento" + sufixo)
					.replace("{chave}", "ch" + (sufixo.isEmpty() ? "NFe" : sufixo)));
		}
		return caminhos;
	}

	private static String sufixoModelo(MODELO_ME modelo) {
		if (modelo == MODELO_ME.CTE || modelo == MODELO_ME.CTE_OS) {
			return "CTe";
		}
		if (modelo == MODELO_ME.MDFE) {
			return "MDFe";
		}
		// Any other model, null included, gets the empty suffix.
		return "";
	}
}
