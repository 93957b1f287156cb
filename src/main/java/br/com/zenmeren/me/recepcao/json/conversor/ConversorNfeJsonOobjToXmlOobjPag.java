/*
 * Converts the payment group of a dom4j source tree into the Pag of a generated InfNFe. The
 * converter reads only the first pag element, appends a single Pag to inf, fills one DetPag per
 * detpag child and then sets vtroco. Inside each detpag, card fields are read from tags sitting
 * directly on the detpag element. A Card is attached only when tpintegra is not blank.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TNFe.InfNFe;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag;
import br.com.zenmeren.nfe.TNFe.InfNFe.Pag.DetPag.Card;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.util.xml.Dom4JUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjPag {

	private ConversorNfeJsonOobjToXmlOobjPag() {

	}

	public static void converterParaXmlOobj(InfNFe inf, Element documentoNaoTratado) {
		converterInfNfePag(inf, documentoNaoTratado);
	}

	private static void converterInfNfePag(InfNFe inf, Element documentoNaoTratado) {
		List<Element> pagListNaoTratado = Dom4JUtil.getElementsByName(documentoNaoTratado, "pag");

		// The Pag is appended before any detpag is read, so a pag with no detpag children still
		// leaves one empty Pag on inf.
		Pag pag = inf.addNewPag();
		// Only index 0 is used: further pag elements are ignored, and the list must hold at least
		// one element for get(0) to succeed.
		Element grupoPag = pagListNaoTratado.get(0);
		List<Element> detpags = Dom4JUtil.getElementsByName(grupoPag, "detpag");

		converterDetPags(detpags, pag);

		// vtroco is read from the same first pag element, after all detpag entries have been
		// added.
		ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> pag.setVTroco(valor),
				Dom4JUtil.getElementContent(grupoPag, "vtroco"));

	}

	private static void converterDetPags(List<Element> detpags, Pag pag) {
		// Each detpag adds one DetPag, keeping source order.
		for (Element detPagsSubItem : detpags) {
			DetPag detPag = pag.addNewDetPag();
			if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(detPagsSubItem, "indpag"))) {
				detPag.setIndPag(
						DetPag.IndPag.Enum.forString(Dom4JUtil.getElementContent(detPagsSubItem, "indpag")));
			}
			// tpag is always converted to its enum; indpag and ufpag are converted only when not
			// blank.
			detPag.setTPag(DetPag.TPag.Enum.forString(Dom4JUtil.getElementContent(detPagsSubItem, "tpag")));
			ConversorNfeJsonToXmlOobj
					.setIfNotBlankField(valor -> detPag.setXPag(valor),
							Dom4JUtil.getElementContent(detPagsSubItem, "xpag"));
			ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> detPag.setVPag(valor),
					Dom4JUtil.getElementContent(detPagsSubItem, "vpag"));
			ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> detPag.setDPag(valor),
					Dom4JUtil.getElementContent(detPagsSubItem, "dpag"));
			ConversorNfeJsonToXmlOobj.setIfNotBlankField(valor -> detPag.setCNPJPag(valor),
					Dom4JUtil.getElementContent(detPagsSubItem, "cnpjpag"));
			// ufpag is read once into a local and mapped to TUfEmi only when not blank.
			String ufpag = Dom4JUtil.getElementContent(detPagsSubItem, "ufpag");
			if (StringUtils.isNotBlank(ufpag)) {
				detPag.setUFPag(TUfEmi.Enum.forString(ufpag));
			}
			Dom4JUtil.getElementsByName(detPagsSubItem, "card");
			// tpintegra gates the whole card: without it, cnpj, tband, caut, cnpjreceb and
			// idtermpag are not read, even when present.
			String tpIntegra = Dom4JUtil.getElementContent(detPagsSubItem, "tpintegra");
			if (StringUtils.isNotBlank(tpIntegra)) {
				// The Card is built on its own through its factory and joins detPag only through
				// setCard at the end.
				Card card = Card.Factory.newInstance();
				card.setTpIntegra(Card.TpIntegra.Enum.forString(tpIntegra));
				ConversorNfeJsonToXmlOobj
						.setIfNotBlankField(valor -> card.setCNPJ(valor),
								Dom4JUtil.getElementContent(detPagsSubItem, "cnpj"));
				if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(detPagsSubItem, "tband"))) {
					card.setTBand(
							Card.TBand.Enum.forString(Dom4JUtil.getElementContent(detPagsSubItem, "tband")));
				}
				ConversorNfeJsonToXmlOobj
						.setIfNotBlankField(valor -> card.setCAut(valor),
								Dom4JUtil.getElementContent(detPagsSubItem, "caut"));
				ConversorNfeJsonToXmlOobj
						.setIfNotBlankField(valor -> card.setCNPJReceb(valor),
								Dom4JUtil.getElementContent(detPagsSubItem, "cnpjreceb"));
				ConversorNfeJsonToXmlOobj
						.setIfNotBlankField(valor -> card.setIdTermPag(valor),
								Dom4JUtil.getElementContent(detPagsSubItem, "idtermpag"));
				detPag.setCard(card);

			}
		}
	}

}
