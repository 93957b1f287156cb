package br.com.zenmeren.me.recepcao.oobj;

import org.dom4j.Element;

/**
 * Conversor de cancelamento com layout oobj.
 * 
 */
public class ConversorCancOobj extends ConversorCancNfeXmlOobj {

	/**
	 * Adds no behaviour beyond ConversorCancNfeXmlOobj.
	 */
	protected ConversorCancOobj(Element xconv) {
		super(xconv);
	}

}
