/*
 * Copies xnemp, xped and xcont from the "compra" node into the NF-e compra group, each through
 * setIfNotBlankField with a setter lambda. The method only writes to the compra object passed in.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import static br.com.zenmeren.me.recepcao.json.conversor.ConversorNfeJsonToXmlOobj.setIfNotBlankField;

import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.dom4j.Element;

/**
 * Preenche as informacoes de compra (empenho, pedido, contrato) a partir do elemento "compra".
 */
public class ConversorNfeJsonOobjToXmlOobjCompra {

	private ConversorNfeJsonOobjToXmlOobjCompra() {
	}

	public static void converterParaXmlOobj(TNFe.InfNFe.Compra compra, Element documentoNaoTratado) {
		// Only one "compra" node is looked up under the document, and all three fields come from
		// it.
		Element compraNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "compra");
		setIfNotBlankField(valor -> compra.setXNEmp(valor), Dom4JUtil.getElementContent(compraNaoTratado, "xnemp"));
		setIfNotBlankField(valor -> compra.setXPed(valor), Dom4JUtil.getElementContent(compraNaoTratado, "xped"));
		setIfNotBlankField(valor -> compra.setXCont(valor), Dom4JUtil.getElementContent(compraNaoTratado, "xcont"));
	}
}
