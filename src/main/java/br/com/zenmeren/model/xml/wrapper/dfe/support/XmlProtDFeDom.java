/*
 * Wraps a protocol element and reads every field from its infProt child, which is found once at
 * construction. When infProt is absent, the field is null and each getter returns null through
 * texto. The string constructor parses the whole text and treats its root element as the protocol.
 */
package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlProtCTe;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlProtMDFe;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Protocolo (protNFe, protCTe, protMDFe) lido do seu infProt.
 */
public class XmlProtDFeDom extends XmlDom implements IXmlProtCTe, IXmlProtMDFe {

	private final Element infProt;

	public XmlProtDFeDom(Element prot) {
		super(prot);
		// This is null when the protocol has no direct infProt child.
		this.infProt = filho(prot, "infProt");
	}

	public XmlProtDFeDom(String xml) {
		this(parse(xml));
	}

	@Override
	public TIPO_AMBIENTE getAmbienteType() {
		return TIPO_AMBIENTE.fromValue(texto(infProt, "tpAmb"));
	}

	@Override
	public String getVersaoAplicativoSefaz() {
		return texto(infProt, "verAplic");
	}

	@Override
	public IChaveAcesso getChaveAcessoType() {
		// The names are tried in the order chNFe, chCTe, chMDFe, and the first one present is
		// used.
		String chave = texto(infProt, "chNFe", "chCTe", "chMDFe");
		return chave != null ? new ChaveAcesso(chave) : null;
	}

	@Override
	public Date getDataProcessamento() {
		return Data.parseDataXml(texto(infProt, "dhRecbto"));
	}

	@Override
	public String getTimezoneDataProcessamento() {
		// This reads the same dhRecbto text as getDataProcessamento but passes it to
		// Timezone.getTimezone instead of the date parser.
		return Timezone.getTimezone(texto(infProt, "dhRecbto"));
	}

	@Override
	public String getNumeroProtocolo() {
		return texto(infProt, "nProt");
	}

	@Override
	public String getDigestValue() {
		return texto(infProt, "digVal");
	}

	@Override
	public String getCstat() {
		return texto(infProt, "cStat");
	}

	@Override
	public String getXMotivo() {
		return texto(infProt, "xMotivo");
	}
}
