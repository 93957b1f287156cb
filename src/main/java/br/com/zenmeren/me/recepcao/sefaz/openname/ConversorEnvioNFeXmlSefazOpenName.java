/*
 * Converts SEFAZ NFe batch XML files whose path matches the nfe-sefaz-comp pattern. It reuses the
 * parent converter and only changes post-processing, passing the original XML through trimXml.
 */
package br.com.zenmeren.me.recepcao.sefaz.openname;

import br.com.zenmeren.me.recepcao.sefaz.ConversorEnvioNfeXmlSefaz;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;

import org.dom4j.Element;

/**
 * Conversor do arquivo XML de lote de NFe da SEFAZ cujo nome segue o padrao
 * nfe-sefaz-comp-*.xml.
 *
 */
public class ConversorEnvioNFeXmlSefazOpenName extends ConversorEnvioNfeXmlSefaz {

	private static ConversorEnvioNFeXmlSefazOpenName instance;

	protected ConversorEnvioNFeXmlSefazOpenName(Element xconv) {
		super(xconv);
	}
	
	/**
	 * A single shared instance is created on the first call. Only that call's xconv is used; later
	 * calls return the same object and ignore their argument.
	 */
	public static synchronized ConversorEnvioNFeXmlSefazOpenName getInstance(Element xconv)
	{
		if (instance == null)
			instance = new ConversorEnvioNFeXmlSefazOpenName(xconv);
		return instance;
	}

	private static final String PADRAO_MSG_LOTE_NFE_OPEN_NAME = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*nfe-sefaz-comp-([A-Za-z0-9-_]+)\\.xml";
	
	public String getPadraoEntradaDefault()
	{
		return PADRAO_MSG_LOTE_NFE_OPEN_NAME;
	}

	@Override
	protected String posTratarXmlOriginal(String xml) {
		return XmlBeanUtil.trimXml(xml, false);
	}                                                 
}
