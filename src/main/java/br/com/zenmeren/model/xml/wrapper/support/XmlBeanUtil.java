package br.com.zenmeren.model.xml.wrapper.support;

/**
 * O mesmo utilitario de br.com.zenmeren.nfe.util.XmlBeanUtil, com o nome que os wrappers de xml usam.
 */
public class XmlBeanUtil extends br.com.zenmeren.nfe.util.XmlBeanUtil {

	/**
	 * Public, while the ChaveAcessoUtil constructor is protected.
	 */
	public XmlBeanUtil() {
	}
}
