/*
 * Reuses the whole NFC-e voiding conversion of its parent and only swaps the default file pattern
 * to "kill-inutnfce-" plus 1 to 15 digits and ".xml". getInstance creates one shared instance and
 * keeps the element from the first call.
 */
package br.com.zenmeren.me.recepcao.oobj;

import org.dom4j.Element;

public class ConversorKillInutNFCeXmlOobj extends ConversorInutNFCeXmlOobj {

	public static final String PADRAO_MSG_INUT_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*kill-inutnfce-[0-9]{1,15}\\.xml";

	private static ConversorKillInutNFCeXmlOobj instance;

	protected ConversorKillInutNFCeXmlOobj(Element xconv) {
		super(xconv);
	}

	public static ConversorKillInutNFCeXmlOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorKillInutNFCeXmlOobj.class) {
				if (instance == null) {
					instance = new ConversorKillInutNFCeXmlOobj(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_INUT_OOBJ;
	}

}
