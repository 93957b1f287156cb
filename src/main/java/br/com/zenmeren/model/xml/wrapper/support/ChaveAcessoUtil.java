package br.com.zenmeren.model.xml.wrapper.support;

/**
 * O mesmo utilitario de br.com.zenmeren.nfe.util.ChaveAcessoUtil, com o nome que os wrappers de xml usam.
 */
public class ChaveAcessoUtil extends br.com.zenmeren.nfe.util.ChaveAcessoUtil {

	protected ChaveAcessoUtil() {
	}
}
