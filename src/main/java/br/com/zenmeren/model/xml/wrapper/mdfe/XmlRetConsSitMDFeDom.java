package br.com.zenmeren.model.xml.wrapper.mdfe;

import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlRetConsSitDom;

import java.util.ArrayList;
import java.util.List;

/**
 * Retorno da consulta da situacao de MDF-e, de qualquer versao do leiaute.
 */
public class XmlRetConsSitMDFeDom extends XmlRetConsSitDom implements IXmlRetConsSitMDFe {

	public XmlRetConsSitMDFeDom(String xml) {
		super(xml);
	}

	@Override
	public List<IXmlProcEventoMDFe> getProcsEventoDFe() {
		// The copy is needed because List of the Dom type is not a List of the interface. Changing
		// it leaves the XML untouched.
		return new ArrayList<IXmlProcEventoMDFe>(getProcsEvento());
	}
}
