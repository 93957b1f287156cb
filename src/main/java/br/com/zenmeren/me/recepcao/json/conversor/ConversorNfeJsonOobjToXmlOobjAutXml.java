package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TNFe;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

/**
 * Acrescenta um autXML (CPF ou CNPJ autorizado a obter o XML) para cada elemento "autxml" do JSON.
 */
public class ConversorNfeJsonOobjToXmlOobjAutXml {

	private ConversorNfeJsonOobjToXmlOobjAutXml() {
	}

	/**
	 * A non-blank cpf wins. Otherwise cnpj is copied without a blank check. With no autxml
	 * elements, nothing is added.
	 */
	public static void converterParaXmlOobj(TNFe.InfNFe inf, Element documentoNaoTratado) {
		for (Element autXmlNaoTratado : Dom4JUtil.getElementsByName(documentoNaoTratado, "autxml")) {
			TNFe.InfNFe.AutXML autXml = inf.addNewAutXML();
			String cpf = Dom4JUtil.getElementContent(autXmlNaoTratado, "cpf");
			if (StringUtils.isNotBlank(cpf)) {
				autXml.setCPF(cpf);
			} else {
				autXml.setCNPJ(Dom4JUtil.getElementContent(autXmlNaoTratado, "cnpj"));
			}
		}
	}
}
