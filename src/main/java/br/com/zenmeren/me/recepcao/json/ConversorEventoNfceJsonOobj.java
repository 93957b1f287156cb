package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEventoNFCeXmlOobjToXmlSefaz;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Runs the parent's three event pre-converters first and then appends the NFCe-specific step.
 */
public class ConversorEventoNfceJsonOobj extends ConversorEventoNfeJsonOobj {

	private static final String PADRAO_MSG_EVENTO_OOBJ_JSON = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*loteeventonfce-[0-9]{1,15}\\.json";
	
	private static ConversorEventoNfceJsonOobj instance;

    private ConversorEventoNfceJsonOobj(Element xconv) {
        super(xconv);
    }
	
	public static ConversorEventoNfceJsonOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEventoNfceJsonOobj.class) {
				if (instance == null) {
					instance = new ConversorEventoNfceJsonOobj(xconv);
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
		// Copied into an ArrayList because the parent returns a fixed-size Arrays.asList that
		// would reject add.
		List<PreConversor> l = new ArrayList<PreConversor>(super.getPreConversores());
		// The JSON step is already in the parent list, so only the NFCe Sefaz conversion is added.
		l.add(new PreConversorEventoNFCeXmlOobjToXmlSefaz());
		return l;
	} 

}
