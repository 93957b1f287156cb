/*
 * Deprecated subclass that only forwards its constructor argument to ConversorInutNfeTxtNdd.
 */
package br.com.zenmeren.me.recepcao.nd;

import org.dom4j.Element;

@Deprecated
public class ConversorInutND extends ConversorInutNfeTxtNdd{

	protected ConversorInutND(Element xconv) {
		super(xconv);
	}

}
