/*
 * Keeps all of the NFC-e event conversion from its parent and changes only the accepted file name
 * to "kill-loteeventonfce-" plus 1 to 15 digits and ".xml". A lazily created instance is shared,
 * and only the first call's xconv element is used.
 */
package br.com.zenmeren.me.recepcao.oobj;

import org.dom4j.Element;

public class ConversorKillEventoNFCeXmlOobj extends ConversorEventoNFCeXmlOobj{

	private static final String PADRAO_MSG_EVENTO_OOBJ_XML = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*kill-loteeventonfce-[0-9]{1,15}\\.xml";
	
	private static ConversorKillEventoNFCeXmlOobj instance;

	
	public  ConversorKillEventoNFCeXmlOobj(Element xconv) {
		super(xconv);
	}
	
	public  static ConversorKillEventoNFCeXmlOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorKillEventoNFCeXmlOobj.class) {
				if (instance == null) {
					instance = new ConversorKillEventoNFCeXmlOobj(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_EVENTO_OOBJ_XML;
	}
}
