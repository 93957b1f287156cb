/*
 * Wires the NFe event JSON pipeline on top of the Oobj XML event converter: the JSON-to-Oobj-XML
 * step, the Oobj-to-Sefaz step and the inf-to-lote step, in that list order. Its default input
 * pattern expects loteevento- names.
 */
package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.ConversorEventoNFeXmlOobj;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEventoNFeXmlOobjToXmlSefaz;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEventoNFeInfToLote;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

public class ConversorEventoNfeJsonOobj extends ConversorEventoNFeXmlOobj {

	private static final String PADRAO_MSG_EVENTO_OOBJ_JSON = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*loteevento-[0-9]{1,15}\\.json";
	
	private static ConversorEventoNfeJsonOobj instance;

    /**
     * Protected so the NFCe event converter can extend it.
     */
    protected ConversorEventoNfeJsonOobj(Element xconv) {
        super(xconv);
    }
	
	public static ConversorEventoNfeJsonOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEventoNfeJsonOobj.class) {
				if (instance == null) {
					instance = new ConversorEventoNfeJsonOobj(xconv);
				}
			}
		}
		return instance;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
	    return PADRAO_MSG_EVENTO_OOBJ_JSON;
	}
	
	@Override
	public List<PreConversor> getPreConversores() {
		// Arrays.asList gives a fixed-size list, so a caller that appends, like the NFCe event
		// converter, must copy it first; the first step hands back the JSON unchanged when it
		// cannot parse it.
		return Arrays.<PreConversor>asList(
				new PreConversorEventoNfeJsonOobjToXmlOobj(),
				new PreConversorEventoNFeXmlOobjToXmlSefaz(),
				new PreConversorEventoNFeInfToLote()
				);
	}
	
}
