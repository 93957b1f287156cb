/*
 * Fills a caller-supplied InfIntermed from the infintermed child of the source dom4j element,
 * copying cnpj and idcadinttran as text.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TNFe.InfNFe.InfIntermed;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjInfIntermed {

	private ConversorNfeJsonOobjToXmlOobjInfIntermed() {

	}

	public static void converterParaXmlOobj(InfIntermed infIntermed, Element documentoNaoTratado) {
		converterInfNfeInfIntermed(infIntermed, documentoNaoTratado);
	}

	private static void converterInfNfeInfIntermed(InfIntermed infIntermed, Element documentoNaoTratado) {
		Element infIntermedNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "infintermed");
		// Both setters run without a blank check, so whatever the lookups return is stored.
		infIntermed.setCNPJ(Dom4JUtil.getElementContent(infIntermedNaoTratado, "cnpj"));
		infIntermed.setIdCadIntTran(Dom4JUtil.getElementContent(infIntermedNaoTratado, "idcadinttran"));
	}

}
