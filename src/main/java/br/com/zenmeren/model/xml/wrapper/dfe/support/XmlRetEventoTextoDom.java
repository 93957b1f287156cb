/*
 * Wraps a CT-e or MDF-e event-registration return and returns its infEvento fields as trimmed
 * text. Only the access key is turned into an object.
 */
package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlRetEventoCTe;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlRetEventoMDFe;

import org.w3c.dom.Element;

/**
 * Retorno do registro de um evento de CT-e ou MDF-e, com os valores como escritos.
 */
public class XmlRetEventoTextoDom extends XmlDom implements IXmlRetEventoCTe, IXmlRetEventoMDFe {

	private final Element infEvento;

	public XmlRetEventoTextoDom(Element retEvento) {
		super(retEvento);
		this.infEvento = filho(retEvento, "infEvento");
	}

	@Override
	public String getCstat() {
		return texto(infEvento, "cStat");
	}

	@Override
	public String getProtocolo() {
		return texto(infEvento, "nProt");
	}

	@Override
	public String getDataRegistroEvento() {
		// dhRegEvento is returned as written, with no date parsing.
		return texto(infEvento, "dhRegEvento");
	}

	@Override
	public ChaveAcesso getChaveAcessoType() {
		// The names are tried in the order chCTe, chMDFe, chNFe, and the first one present wins.
		String chave = texto(infEvento, "chCTe", "chMDFe", "chNFe");
		return chave != null ? new ChaveAcesso(chave) : null;
	}
}
