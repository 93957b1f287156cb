package br.com.zenmeren.model.xml.wrapper.cte;

import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlRetConsSitDom;

import java.util.ArrayList;
import java.util.List;

/**
 * Retorno da consulta da situacao de CT-e, de qualquer versao do leiaute.
 */
public class XmlRetConsSitCTeDom extends XmlRetConsSitDom implements IXmlRetConsSitCTe {

	public XmlRetConsSitCTeDom(String xml) {
		super(xml);
	}

	@Override
	public List<IXmlProcEventoCTe> getProcsEventoDFe() {
		// A new list on each call, so changes to it do not reach the wrapper.
		return new ArrayList<IXmlProcEventoCTe>(getProcsEvento());
	}
}
