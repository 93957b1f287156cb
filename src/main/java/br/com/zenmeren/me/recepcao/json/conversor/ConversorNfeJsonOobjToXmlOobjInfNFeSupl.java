/*
 * Copies qrcode and urlchave, read directly under the given source dom4j element rather than from
 * a child group, into a caller-supplied InfNFeSupl.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TNFe.InfNFeSupl;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjInfNFeSupl {

	private ConversorNfeJsonOobjToXmlOobjInfNFeSupl() {

	}

	public static void converterParaXmlOobj(InfNFeSupl infNFeSupl, Element documentoNaoTratado) {
		converterInfNFeSupl(infNFeSupl, documentoNaoTratado);
	}

	private static void converterInfNFeSupl(InfNFeSupl infNFeSupl, Element documentoNaoTratado) {
		// Both values are set without a blank check, so whatever the lookup returns reaches the
		// setters.
		infNFeSupl.setQrCode(Dom4JUtil.getElementContent(documentoNaoTratado, "qrcode"));
		infNFeSupl.setUrlChave(Dom4JUtil.getElementContent(documentoNaoTratado, "urlchave"));

	}
}
