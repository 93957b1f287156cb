/*
 * Handles NFCe JSON batch envelopes by inheriting the NFe JSON converter and its pre-converter
 * lists, changing only the default input pattern to expect lotenfce- names.
 */
package br.com.zenmeren.me.recepcao.json;

import org.dom4j.Element;

public class ConversorEnvioNfceJsonOobj extends ConversorEnvioNfeJsonOobj {

	/**
	 * Matches optional folder segments ending in / or \, then lotenfce-, 1 to 15 digits and .json,
	 * e.g. in/lotenfce-42.json.
	 */
	public static final String PADRAO_MSG_LOTE_JSON_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfce-[0-9]{1,15}\\.json";
	
	private static ConversorEnvioNfceJsonOobj instance = null;
	
	public ConversorEnvioNfceJsonOobj(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Caches the first instance in this class's own static field, so later xconv arguments are
	 * ignored; the parent's getInstance keeps a separate instance.
	 */
	public static ConversorEnvioNfceJsonOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNfceJsonOobj.class) {
				if (instance == null) {
					instance = new ConversorEnvioNfceJsonOobj(xconv);
				}
			}
		}
		return instance;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_JSON_OOBJ;
	}

}
