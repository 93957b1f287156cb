/*
 * Substituto do cliente SOAP que as classes geradas (Axis) dos servicos dos parceiros usam: posta um envelope
 * SOAP 1.1 com os parametros da operacao no endereco dado e le os elementos da resposta.
 */
package br.com.zenmeren.parceiros;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.axis.client.Stub;
import org.apache.commons.lang3.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ChamadaSoap extends Stub {

	private final URL endereco;
	private final String namespace;

	public ChamadaSoap(URL endereco, String namespace) {
		this.endereco = endereco;
		this.namespace = namespace;
	}

	public URL getEndereco() {
		return endereco;
	}

	/**
	 * Chama a operacao com os parametros na ordem dada (nome, valor, nome, valor...) e devolve os
	 * elementos filhos do elemento de resposta (nome local -> texto). Um Fault vira RemoteException.
	 */
	protected Map<String, String> chamar(String operacao, Object... nomesValores) throws RemoteException {
		StringBuilder parametros = new StringBuilder();
		for (int i = 0; i + 1 < nomesValores.length; i += 2) {
			Object valor = nomesValores[i + 1];
			parametros.append('<').append(nomesValores[i]).append('>')
					.append(valor == null ? "" : StringEscapeUtils.escapeXml10(valor.toString()))
					.append("</").append(nomesValores[i]).append('>');
		}
		Map<String, String> valores = new LinkedHashMap<String, String>();
		for (Iterator<?> it = chamarXml(operacao, parametros.toString()).elementIterator(); it.hasNext();) {
			Element e = (Element) it.next();
			valores.put(e.getName(), e.getText());
		}
		return valores;
	}

	/**
	 * Chama a operacao com o XML dado dentro do elemento da operacao e devolve o elemento de resposta. Um Fault
	 * vira RemoteException.
	 */
	protected Element chamarXml(String operacao, String xmlParametros) throws RemoteException {
		String corpo = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + operacao + " xmlns=\"" + namespace + "\">" + xmlParametros + "</" + operacao + ">"
				+ "</soap:Body></soap:Envelope>";
		try {
			HttpURLConnection con = (HttpURLConnection) endereco.openConnection();
			if (getTimeout() > 0) {
				con.setConnectTimeout(getTimeout());
				con.setReadTimeout(getTimeout());
			}
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			con.setRequestProperty("SOAPAction", "\"" + namespace + operacao + "\"");
			try (OutputStream out = con.getOutputStream()) {
				out.write(corpo.getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream resposta = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(resposta);
				in.close();
			}
			Document doc = DocumentHelper.parseText(resposta.toString(StandardCharsets.UTF_8.name()));
			Element body = doc.getRootElement().element("Body");
			Element primeiro = body == null || body.elements().isEmpty() ? null : (Element) body.elements().get(0);
			if (primeiro == null || "Fault".equals(primeiro.getName())) {
				throw new RemoteException("Falha SOAP em " + operacao + " (HTTP " + status + "): "
						+ (primeiro == null ? "" : primeiro.elementText("faultstring")));
			}
			return primeiro;
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException("Falha na chamada de " + operacao + " em " + endereco + ": " + e.getMessage(), e);
		}
	}
}
