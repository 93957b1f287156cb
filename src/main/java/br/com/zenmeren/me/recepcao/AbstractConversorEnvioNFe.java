/*
 * Specializes the shared envio converter for NFe. It reports the model, builds the schema path per
 * version and rewrites the root enviNFe tag. Extracting the single document from a batch is handed
 * to NLoteME. Pre-converters for four versions come from subclasses and are merged in version
 * order.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.negocio.NLoteME;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public abstract class AbstractConversorEnvioNFe extends AbstractConversorEnvioBase {

	public AbstractConversorEnvioNFe(Element xconv) {
		super(xconv);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFE;
	}

	@Override
	protected String getPathSchema(VERSAO_ME versao, boolean sincrono) {
		String versaoSTR = versao.getVersao();
		// Example: "4.00" gives nfe/schemas/sefaz/motor/4.00/enviNFe_v4.00.xsd; the sincrono flag
		// plays no part here.
		return MessageFormat.format("nfe/schemas/sefaz/motor/{0}/enviNFe_v{1}.xsd", versaoSTR, versaoSTR);
	}

	/**
	 * Only the first enviNFe start tag is replaced, dropping its other attributes and keeping the
	 * NFe default namespace plus the given version.
	 */
	@Override
	protected String removerNamespacesNaoPermitidos(String xml, VERSAO_ME versao) {
		// <enviNFe xmlns="http://www.portalfiscal.inf.br/nfe xmlns:servico="http://www.portalfiscal.inf.br/nfe" xmlns:xsd="http://www.w3.org/2001/XMLSchema"
		// xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" versao="3.00">
		xml = xml.replaceFirst(
				"\\<enviNFe[^\\>]*\\>",
				new StringBuilder("<enviNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"").append(versao.getVersao()).append("\">")
						.toString());
		return xml;
	}

	@Override
	public List<PreConversor> getPreConversores() {
		List<PreConversor> list = new ArrayList<PreConversor>();
		List<PreConversor> auxlist = getPreConversores2_00();
		if (auxlist != null) {
			list.addAll(auxlist);
		}
		auxlist = getPreConversores3_00();
		if (auxlist != null) {
			list.addAll(auxlist);
		}
		auxlist = getPreConversores3_10();
		if (auxlist != null) {
			list.addAll(auxlist);
		}
		auxlist = getPreConversores4_00();
		if (auxlist != null) {
			list.addAll(auxlist);
		}
		return list;
	}

	protected abstract List<PreConversor> getPreConversores2_00();

	protected abstract List<PreConversor> getPreConversores3_00();

	protected abstract List<PreConversor> getPreConversores3_10();

	protected abstract List<PreConversor> getPreConversores4_00();

	@Override
	protected String getXmlMeFromXmlLote(String xmlLote) {
		return NLoteME.getXmlMeFromXmlLote(xmlLote);
	}

}
