package br.com.zenmeren.dll.lib.integradormfe;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Resposta do Integrador MF-e a um comando: o XML recebido e os valores dos seus elementos folha
 * por nome (um nome repetido vale a ultima ocorrencia, a da resposta do componente). Falha quando
 * o Integrador responde com erro, com codigo diferente de AP, ou nao responde no tempo. Em texto,
 * e JSON (guardado no banco local).
 */
public class ResponseData {

	private static final Logger LOG = Logger.getLogger(ResponseData.class);

	private static final String CODIGO_APROVADO = "AP";

	/**
	 * Leaf element name to trimmed text, in document order; a repeated name keeps its last value.
	 */
	private Map<String, String> valores = new LinkedHashMap<>();

	private String xmlRetorno;

	private Erro error;

	/** Erro de um comando do Integrador. */
	public static class Erro {

		private String msg;

		public Erro(String msg) {
			this.msg = msg;
		}

		public String getMsg() {
			return msg;
		}
	}

	/** A resposta lida do XML do Integrador. */
	public static ResponseData fromXml(String xml) {
		ResponseData resposta = new ResponseData();
		resposta.xmlRetorno = xml;
		try {
			Document doc = DocumentHelper.parseText(xml);
			for (Object filho : doc.getRootElement().elements()) {
				// o identificador e o numero da sessao, nao um valor da resposta
				if (!"Identificador".equals(((Element) filho).getName())) {
					lerFolhas((Element) filho, resposta.valores);
				}
			}
			// Values are read before this check, so a failed response still exposes its fields.
			Element erro = doc.getRootElement().element("Erro");
			Element integradorResposta = doc.getRootElement().element("IntegradorResposta");
			// Erro takes precedence over IntegradorResposta. The message is its Valor child, or
			// its own text when that is blank.
			if (erro != null) {
				resposta.error = new Erro(StringUtils.defaultIfBlank(erro.elementTextTrim("Valor"), erro.getTextTrim()));
			} else if (integradorResposta != null && StringUtils.isNotBlank(integradorResposta.elementTextTrim("Codigo"))
					&& !CODIGO_APROVADO.equals(integradorResposta.elementTextTrim("Codigo"))) {
				// A blank Codigo is not an error, but any code other than AP is. Example: code X
				// with text T gives "X - T".
				resposta.error = new Erro(integradorResposta.elementTextTrim("Codigo") + " - "
						+ StringUtils.defaultString(integradorResposta.elementTextTrim("Valor")));
			}
		} catch (DocumentException e) {
			// For unparseable XML, xmlRetorno is kept and no values are read.
			resposta.error = new Erro("Resposta do Integrador invalida: " + e.getMessage());
		}
		return resposta;
	}

	/** Resposta de um comando que falhou sem resposta do Integrador. */
	public static ResponseData falha(String msg) {
		ResponseData resposta = new ResponseData();
		resposta.error = new Erro(msg);
		return resposta;
	}

	private static void lerFolhas(Element elemento, Map<String, String> valores) {
		if (elemento.elements().isEmpty()) {
			valores.put(elemento.getName(), elemento.getTextTrim());
			return;
		}
		for (Object filho : elemento.elements()) {
			lerFolhas((Element) filho, valores);
		}
	}

	/** @return a resposta guardada em JSON, ou null quando o texto nao e uma resposta */
	public static ResponseData fromJson(String json) {
		try {
			ResponseData resposta = new Gson().fromJson(json, ResponseData.class);
			// JSON with valores explicitly null leaves the map null; it is replaced by an empty
			// map so that getValue works.
			if (resposta != null && resposta.valores == null) {
				resposta.valores = new LinkedHashMap<>();
			}
			return resposta;
		} catch (JsonParseException e) {
			LOG.warn("Resposta do Integrador guardada invalida: " + json, e);
			// Stored text that does not parse is logged and treated as absent instead of failing.
			return null;
		}
	}

	/** O valor do elemento de nome dado (sem diferenciar maiusculas quando nao ha o nome exato), ou null. */
	public String getValue(String nome) {
		String valor = valores.get(nome);
		if (valor == null) {
			// The case-insensitive fallback returns the first match in document order.
			for (Map.Entry<String, String> entrada : valores.entrySet()) {
				if (entrada.getKey().equalsIgnoreCase(nome)) {
					return entrada.getValue();
				}
			}
		}
		return valor;
	}

	public Integer getValueAsInteger(String nome) {
		String valor = getValue(nome);
		// Null when the value is absent or not a number.
		return NumberUtils.isParsable(valor) ? Integer.valueOf(NumberUtils.toInt(valor)) : null;
	}

	public Double getValueAsDouble(String nome) {
		String valor = getValue(nome);
		return NumberUtils.isParsable(valor) ? Double.valueOf(NumberUtils.toDouble(valor)) : null;
	}

	public String getIdRespostaFiscal() {
		return getValue("IdRespostaFiscal");
	}

	public String getXmlRetorno() {
		return xmlRetorno;
	}

	public boolean isFail() {
		return error != null;
	}

	public Erro getError() {
		return error;
	}

	@Override
	public String toString() {
		// Gson writes valores, xmlRetorno and error, the fields fromJson reads back; the static
		// logger is left out.
		return new Gson().toJson(this);
	}
}
