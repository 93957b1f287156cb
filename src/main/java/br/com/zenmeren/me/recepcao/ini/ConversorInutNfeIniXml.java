/*
 * Adds nothing to ConversorInutNfeIni; its protected constructor just forwards xconv.
 */
package br.com.zenmeren.me.recepcao.ini;

import org.dom4j.Element;

public class ConversorInutNfeIniXml extends ConversorInutNfeIni {
	
	protected ConversorInutNfeIniXml(Element xconv) {
		super(xconv);
	}
}
