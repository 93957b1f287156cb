/*
 * Fills the cana group of the NF-e from the "cana" node of the JSON in this order: safra and ref,
 * one ForDia per "fordia" child, the three quantity totals, one Deduc per "deduc" child, and the
 * three value fields. Every field is set directly from the element content, and none is skipped
 * when blank.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.dom4j.Element;

/**
 * Preenche o registro de aquisicao de cana a partir do elemento "cana": fornecimentos diarios
 * ("fordia") e deducoes ("deduc").
 */
public class ConversorNfeJsonOobjToXmlOobjCana {

	private ConversorNfeJsonOobjToXmlOobjCana() {
	}

	public static void converterParaXmlOobj(TNFe.InfNFe.Cana cana, Element documentoNaoTratado) {
		Element canaNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "cana");
		cana.setSafra(Dom4JUtil.getElementContent(canaNaoTratado, "safra"));
		cana.setRef(Dom4JUtil.getElementContent(canaNaoTratado, "ref"));
		// Each "fordia" child adds one ForDia with its dia and qtde; with no such child the list
		// stays empty.
		for (Element forDiaNaoTratado : Dom4JUtil.getElementsByName(canaNaoTratado, "fordia")) {
			TNFe.InfNFe.Cana.ForDia forDia = cana.addNewForDia();
			forDia.setDia(Dom4JUtil.getElementContent(forDiaNaoTratado, "dia"));
			forDia.setQtde(Dom4JUtil.getElementContent(forDiaNaoTratado, "qtde"));
		}
		cana.setQTotMes(Dom4JUtil.getElementContent(canaNaoTratado, "qtotmes"));
		cana.setQTotAnt(Dom4JUtil.getElementContent(canaNaoTratado, "qtotant"));
		cana.setQTotGer(Dom4JUtil.getElementContent(canaNaoTratado, "qtotger"));
		// Deductions follow the same pattern: one Deduc per "deduc" child, carrying xded and vded.
		for (Element deducNaoTratado : Dom4JUtil.getElementsByName(canaNaoTratado, "deduc")) {
			TNFe.InfNFe.Cana.Deduc deduc = cana.addNewDeduc();
			deduc.setXDed(Dom4JUtil.getElementContent(deducNaoTratado, "xded"));
			deduc.setVDed(Dom4JUtil.getElementContent(deducNaoTratado, "vded"));
		}
		cana.setVFor(Dom4JUtil.getElementContent(canaNaoTratado, "vfor"));
		cana.setVTotDed(Dom4JUtil.getElementContent(canaNaoTratado, "vtotded"));
		cana.setVLiqFor(Dom4JUtil.getElementContent(canaNaoTratado, "vliqfor"));
	}
}
