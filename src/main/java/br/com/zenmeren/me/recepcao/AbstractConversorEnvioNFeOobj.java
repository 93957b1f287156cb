/*
 * Adds only a protected constructor to the NFe envio converter; subclasses still supply every
 * pre-converter list.
 */
package br.com.zenmeren.me.recepcao;

import org.dom4j.Element;

public abstract class AbstractConversorEnvioNFeOobj extends AbstractConversorEnvioNFe {

	protected AbstractConversorEnvioNFeOobj(Element xconv) {
		super(xconv);
	}

}
