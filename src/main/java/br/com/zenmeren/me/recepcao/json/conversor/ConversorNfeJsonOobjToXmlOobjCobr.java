/*
 * Fills the cobr group from the "cobr" node: an optional fat block and one dup per "dup" child.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import static br.com.zenmeren.me.recepcao.json.conversor.ConversorNfeJsonToXmlOobj.setIfNotBlankField;

import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.dom4j.Element;

/**
 * Preenche a cobranca (fatura e duplicatas) a partir do elemento "cobr" do JSON.
 */
public class ConversorNfeJsonOobjToXmlOobjCobr {

	private ConversorNfeJsonOobjToXmlOobjCobr() {
	}

	public static void converterParaXmlOobj(TNFe.InfNFe.Cobr cobr, Element documentoNaoTratado) {
		Element cobrNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "cobr");
		Element fatNaoTratado = Dom4JUtil.getElementByName(cobrNaoTratado, "fat");
		// Fat is created only when the "fat" node exists, so JSON without it leaves cobr with no
		// Fat. Its four values are each passed to setIfNotBlankField.
		if (fatNaoTratado != null) {
			TNFe.InfNFe.Cobr.Fat fat = cobr.addNewFat();
			setIfNotBlankField(valor -> fat.setNFat(valor), Dom4JUtil.getElementContent(fatNaoTratado, "nfat"));
			setIfNotBlankField(valor -> fat.setVOrig(valor), Dom4JUtil.getElementContent(fatNaoTratado, "vorig"));
			setIfNotBlankField(valor -> fat.setVDesc(valor), Dom4JUtil.getElementContent(fatNaoTratado, "vdesc"));
			setIfNotBlankField(valor -> fat.setVLiq(valor), Dom4JUtil.getElementContent(fatNaoTratado, "vliq"));
		}
		// Duplicatas are appended in the order the "dup" elements are returned.
		for (Element dupNaoTratado : Dom4JUtil.getElementsByName(cobrNaoTratado, "dup")) {
			TNFe.InfNFe.Cobr.Dup dup = cobr.addNewDup();
			setIfNotBlankField(valor -> dup.setNDup(valor), Dom4JUtil.getElementContent(dupNaoTratado, "ndup"));
			setIfNotBlankField(valor -> dup.setDVenc(valor), Dom4JUtil.getElementContent(dupNaoTratado, "dvenc"));
			// Unlike ndup and dvenc, vdup is set directly with whatever getElementContent returns
			// for "vdup".
			dup.setVDup(Dom4JUtil.getElementContent(dupNaoTratado, "vdup"));
		}
	}
}
