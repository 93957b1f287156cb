/*
 * Copies the "avulsa" node of the parsed JSON document into the avulsa group of the NF-e, one
 * named child per setter. Fone, ndar, demi and vdar are handed to setIfNotBlankField with a setter
 * lambda, while cnpj, xorgao, matr, xagente, uf and repemi are set straight from the element
 * content.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import static br.com.zenmeren.me.recepcao.json.conversor.ConversorNfeJsonToXmlOobj.setIfNotBlankField;

import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.nfe.TUfEmi;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Preenche o grupo avulsa (emissao pelo fisco) a partir do elemento "avulsa" do JSON.
 */
public class ConversorNfeJsonOobjToXmlOobjAvulsa {

	private ConversorNfeJsonOobjToXmlOobjAvulsa() {
	}

	public static void converterParaXmlOobj(TNFe.InfNFe.Avulsa avulsa, Element documentoNaoTratado) {
		Element avulsaNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "avulsa");
		avulsa.setCNPJ(Dom4JUtil.getElementContent(avulsaNaoTratado, "cnpj"));
		avulsa.setXOrgao(Dom4JUtil.getElementContent(avulsaNaoTratado, "xorgao"));
		avulsa.setMatr(Dom4JUtil.getElementContent(avulsaNaoTratado, "matr"));
		avulsa.setXAgente(Dom4JUtil.getElementContent(avulsaNaoTratado, "xagente"));
		setIfNotBlankField(valor -> avulsa.setFone(valor), Dom4JUtil.getElementContent(avulsaNaoTratado, "fone"));
		// The text under "uf" is turned into a TUfEmi enum value by its string form before it is
		// set.
		avulsa.setUF(TUfEmi.Enum.forString(Dom4JUtil.getElementContent(avulsaNaoTratado, "uf")));
		setIfNotBlankField(valor -> avulsa.setNDAR(valor), Dom4JUtil.getElementContent(avulsaNaoTratado, "ndar"));
		setIfNotBlankField(valor -> avulsa.setDEmi(valor), Dom4JUtil.getElementContent(avulsaNaoTratado, "demi"));
		setIfNotBlankField(valor -> avulsa.setVDAR(valor), Dom4JUtil.getElementContent(avulsaNaoTratado, "vdar"));
		avulsa.setRepEmi(Dom4JUtil.getElementContent(avulsaNaoTratado, "repemi"));
		// dpag is set only when its content is non-blank, and the content is read a second time
		// for the setter.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(avulsaNaoTratado, "dpag"))) {
			avulsa.setDPag(Dom4JUtil.getElementContent(avulsaNaoTratado, "dpag"));
		}
	}
}
