/*
 * Adds no behavior to the SEFAZ NF-e send converter; it only passes the configuration element to
 * the parent constructor.
 */
package br.com.zenmeren.me.recepcao.sefaz;

import org.dom4j.Element;

public class ConversorLoteNfeSefaz extends ConversorEnvioNfeXmlSefaz {

	public ConversorLoteNfeSefaz(Element xconv) {
		super(xconv);
	}

}
