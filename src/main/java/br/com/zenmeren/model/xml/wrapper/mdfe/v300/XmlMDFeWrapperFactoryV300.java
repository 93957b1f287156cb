package br.com.zenmeren.model.xml.wrapper.mdfe.v300;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlProtDFeDom;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlProtMDFe;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlRetConsSitMDFe;
import br.com.zenmeren.model.xml.wrapper.mdfe.XmlRetConsSitMDFeDom;
import br.com.zenmeren.model.xml.wrapper.dfe.support.IXmlDetEvento;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlDetEventoDom;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlDom;

/**
 * Wrappers dos XML de MDF-e da versao 3.00.
 */
public class XmlMDFeWrapperFactoryV300 {

	/**
	 * This is a stateless singleton.
	 */
	private static final XmlMDFeWrapperFactoryV300 INSTANCE = new XmlMDFeWrapperFactoryV300();

	private XmlMDFeWrapperFactoryV300() {
	}

	public static XmlMDFeWrapperFactoryV300 getInstance() {
		return INSTANCE;
	}

	/** retConsSitMDFe (ou o seu conteudo, como o xmlText() do tipo XMLBeans). */
	public IXmlRetConsSitMDFe getXmlRetConsSitDFe(String xml) {
		// The text goes straight to the DOM wrapper, which reads the root and all of its children.
		return new XmlRetConsSitMDFeDom(xml);
	}

	/** protMDFe. */
	public IXmlProtMDFe getXmlProtDFe(String xml) {
		// The generic protocol wrapper serves protMDFe, since it implements IXmlProtMDFe.
		return new XmlProtDFeDom(xml);
	}

	/**
	 * O detalhe (detEvento) de um evento do tipo dado; o cancelamento e um IXmlDetEventoMDFeCanc.
	 */
	public IXmlDetEvento getXmlDetEventoDFe(TIPO_EVENTO_DFE tipoEvento, String xmlDetEvento) {
		// The model is fixed as MDFE whatever the XML says. The detEvento is parsed on its own, so
		// it is the root.
		return XmlDetEventoDom.criar(MODELO_ME.MDFE, tipoEvento, XmlDom.parse(xmlDetEvento));
	}
}
