package br.com.zenmeren.model.xml.wrapper.cte.v300;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.model.xml.wrapper.cte.IXmlRetConsSitCTe;
import br.com.zenmeren.model.xml.wrapper.cte.XmlRetConsSitCTeDom;
import br.com.zenmeren.model.xml.wrapper.dfe.support.IXmlDetEvento;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlDetEventoDom;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlDom;

/**
 * Wrappers dos XML de CT-e da versao 3.00.
 */
public class XmlCTeWrapperFactoryV300 {

	private static final XmlCTeWrapperFactoryV300 INSTANCE = new XmlCTeWrapperFactoryV300();

	private XmlCTeWrapperFactoryV300() {
	}

	public static XmlCTeWrapperFactoryV300 getInstance() {
		return INSTANCE;
	}

	/** retConsSitCTe (ou o seu conteudo, como o xmlText() do tipo XMLBeans). */
	public IXmlRetConsSitCTe getXmlRetConsSitDFe(String xml) {
		// Same class as the 4.00 factory: reading by local name serves both layouts.
		return new XmlRetConsSitCTeDom(xml);
	}

	/**
	 * O detalhe (detEvento) de um evento do tipo dado; o cancelamento e um IXmlDetCTeCanc.
	 */
	public IXmlDetEvento getXmlDetEventoDFe(TIPO_EVENTO_DFE tipoEvento, String xmlDetEvento) {
		// CTE model: only cancellation gets a typed detail; other events get XmlDetEventoDom. A
		// null or invalid XML throws XmlWrapperException.
		return XmlDetEventoDom.criar(MODELO_ME.CTE, tipoEvento, XmlDom.parse(xmlDetEvento));
	}
}
