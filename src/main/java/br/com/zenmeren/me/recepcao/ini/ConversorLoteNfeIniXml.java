/*
 * Subclass of ConversorEnvioNFeIni whose constructor only passes the dom4j element up.
 */
package br.com.zenmeren.me.recepcao.ini;

import org.dom4j.Element;

public class ConversorLoteNfeIniXml extends ConversorEnvioNFeIni {

	protected ConversorLoteNfeIniXml(Element xconv) {
		super(xconv);
	}

}
