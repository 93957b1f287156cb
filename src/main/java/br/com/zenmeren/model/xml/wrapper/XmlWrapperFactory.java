package br.com.zenmeren.model.xml.wrapper;

import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.dfe.support.XmlProcEventoDFeDom;
import br.com.zenmeren.model.xml.wrapper.support.XmlWrapperException;

/**
 * Escolhe o wrapper de um XML de documento fiscal pelo tipo do documento.
 */
public class XmlWrapperFactory {

	private static final XmlWrapperFactory INSTANCE = new XmlWrapperFactory();

	private XmlWrapperFactory() {
	}

	public static XmlWrapperFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * procEventoNFe, procEventoCTe ou procEventoMDFe, de qualquer versao; outro documento e falha.
	 */
	public IXmlProcEventoDFe getXmlProcEventoDFe(String xml) {
		TIPO_DOCUMENTO tipo = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
		if (tipo == null || !tipo.isProcEventoDFe()) {
			throw new XmlWrapperException("XML nao e um procEvento: " + tipo);
		}
		return new XmlProcEventoDFeDom(xml);
	}
}
