/*
 * Base dos substitutos locais dos servicos SOAP dos parceiros (servidor HTTP nesta maquina, na porta dada; 0 = uma
 * porta livre): le a operacao e os parametros do envelope recebido e responde com os valores que a subclasse da.
 */
package br.com.zenmeren.parceiros;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The request is parsed with dom4j, and the first element under Body names the operation. Its
 * child elements become the parameters (a repeated name keeps the last text), which executar
 * answers. The reply wraps them in an unqualified <operation>Response with XML-escaped values. Any
 * failure, including an empty or missing Body, becomes a 500 Fault; the HTTP method is not
 * checked.
 */
public abstract class ServidorSoapSubstituto {

	private static final Logger LOG = Logger.getLogger(ServidorSoapSubstituto.class);

	private final HttpServer servidor;

	protected ServidorSoapSubstituto(int porta, String caminho) throws IOException {
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		servidor.createContext(caminho, this::atender);
		servidor.start();
	}

	/** Endereco local do servico (http://127.0.0.1:porta/caminho). */
	public String getEndereco(String caminho) {
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + caminho;
	}

	public void parar() {
		servidor.stop(0);
	}

	/**
	 * Executa a operacao com os parametros recebidos e devolve os elementos da resposta (nome -> valor). Uma
	 * excecao vira um Fault.
	 */
	protected abstract Map<String, String> executar(String operacao, Map<String, String> parametros) throws Exception;

	private void atender(HttpExchange troca) throws IOException {
		int status = 200;
		StringBuilder corpo = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
				.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		try {
			Document doc = DocumentHelper.parseText(new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			Element operacao = (Element) doc.getRootElement().element("Body").elements().get(0);
			Map<String, String> parametros = new LinkedHashMap<String, String>();
			for (Iterator<?> it = operacao.elementIterator(); it.hasNext();) {
				Element e = (Element) it.next();
				parametros.put(e.getName(), e.getText());
			}
			Map<String, String> resposta = executar(operacao.getName(), parametros);
			corpo.append('<').append(operacao.getName()).append("Response>");
			for (Map.Entry<String, String> e : resposta.entrySet()) {
				corpo.append('<').append(e.getKey()).append('>')
						.append(e.getValue() == null ? "" : StringEscapeUtils.escapeXml10(e.getValue()))
						.append("</").append(e.getKey()).append('>');
			}
			corpo.append("</").append(operacao.getName()).append("Response>");
		} catch (Exception e) {
			LOG.warn("Falha no substituto SOAP: " + e.getMessage(), e);
			status = 500;
			corpo.append("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>")
					.append(StringEscapeUtils.escapeXml10(String.valueOf(e.getMessage()))).append("</faultstring></soap:Fault>");
		}
		corpo.append("</soap:Body></soap:Envelope>");
		byte[] bytes = corpo.toString().getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		troca.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}
}
