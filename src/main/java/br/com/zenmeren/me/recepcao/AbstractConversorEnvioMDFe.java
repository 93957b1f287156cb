/*
 * Specializes the shared envio converter for MDFe. It reports the MDFe model and the envio
 * operation, and builds the XSD path from the version and the sincrono flag. It also rewrites the
 * root enviMDFe tag and cuts the MDFe element out of a batch. Pre-converter lists for 1.00 and
 * 3.00 come from subclasses.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

@SuppressWarnings("serial")
public abstract class AbstractConversorEnvioMDFe extends AbstractConversorEnvioBase {

	protected AbstractConversorEnvioMDFe(Element xconv) {
		super(xconv);
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.MDFE;
	}

	@Override
	protected String getPathSchema(VERSAO_ME versao, boolean sincrono) {
		String versaoSTR = versao.getVersao();
		// The version string fills both {0} slots, so "3.00" with sincrono true gives
		// mdfe/schemas/sefaz/motor/3.00/mdfe_v3.00.xsd, and with false gives enviMDFe_v3.00.xsd.
		return MessageFormat.format("mdfe/schemas/sefaz/motor/{0}/{1}_v{0}.xsd", versaoSTR, sincrono ? "mdfe" : "enviMDFe");

	}

	/**
	 * Only the first enviMDFe start tag is replaced, whatever attributes it had, by one holding
	 * just the MDFe default namespace and the given version; with no such tag the text comes back
	 * unchanged.
	 */
	@Override
	protected String removerNamespacesNaoPermitidos(String xml, VERSAO_ME versao) {
		// <enviMDFe
		// xmlns="http://www.portalfiscal.inf.br/nfe xmlns:servico="http://www.portalfiscal.inf.br/nfe" xmlns:xsd="http://www.w3.org/2001/XMLSchema"
		// xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" versao="3.00">
		xml = xml.replaceFirst(
				"\\<enviMDFe[^\\>]*\\>",
				new StringBuilder("<enviMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"").append(versao.getVersao())
						.append("\">").toString());
		return xml;
	}

	@Override
	public List<PreConversor> getPreConversores() {
		// Without a version, the 1.00 list comes first, then the 3.00 list.
		List<PreConversor> list = new ArrayList<PreConversor>();
		list.addAll(getPreConversores1_00());
		list.addAll(getPreConversores3_00());

		return list;
	}

	@Override
	public List<PreConversor> getPreConversores(VERSAO_ME versao) {
		List<PreConversor> list = new ArrayList<PreConversor>();
		switch (versao) {
		case MDFE_1_00:
			list.addAll(getPreConversores1_00());
			break;
		case MDFE_3_00:
			list.addAll(getPreConversores3_00());
			break;
		// Any version other than MDFE_1_00 or MDFE_3_00 throws a RuntimeException naming it.
		default:
			throw new RuntimeException("Versao nao reconhecida por este conversor: " + versao);
		}
		return list;
	}

	protected abstract List<PreConversor> getPreConversores1_00();

	protected abstract List<PreConversor> getPreConversores3_00();

	@Override
	protected String getXmlMeFromXmlLote(String xmlLote) {
		int inicio = xmlLote.indexOf("<MDFe");
		// Adding 6, the length of "/MDFe>", makes the cut end just after the first closing tag; if
		// either tag is missing, substring throws StringIndexOutOfBoundsException.
		int fim = xmlLote.indexOf("/MDFe>") + 6;
		// The extracted root tag loses all its attributes and keeps only the MDFe default
		// namespace.
		return xmlLote.substring(inicio, fim).replaceFirst("\\<MDFe[^\\>]*\\>", "<MDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\">");
	}

	@Override
	public OPERACAO getOperacao() {
		return OPERACAO.ENVIO;
	}

}
