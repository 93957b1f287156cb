/*
 * Converts NFe JSON batch envelopes by plugging a JSON-specific pre-converter list into the Oobj
 * XML envelope converter it extends. Only layout 4.00 gets steps; the 2.00, 3.00 and 3.10 hooks
 * return empty lists, so JSON input for those layouts receives no pre-conversion here. getInstance
 * caches one instance per class.
 */
package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFeXmlOobj;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNfeJsonOobj extends ConversorEnvioNFeXmlOobj {

	/**
	 * Same path form as the NFCe pattern but with the lote- prefix, e.g. lote-7.json;
	 * lotenfce-7.json does not match because lote must be followed directly by the hyphen.
	 */
	public static final String PADRAO_MSG_LOTE_JSON_OOBJ = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lote-[0-9]{1,15}\\.json";
	
	private static ConversorEnvioNfeJsonOobj instance = null;
	
	public ConversorEnvioNfeJsonOobj(Element xconv) {
		super(xconv);
	}
	
	public static ConversorEnvioNfeJsonOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorEnvioNfeJsonOobj.class) {
				if (instance == null) {
					instance = new ConversorEnvioNfeJsonOobj(xconv);
				}
			}
		}
		return instance;
	}
	
	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_LOTE_JSON_OOBJ;
	}

	@Override
	protected List<PreConversor> getPreConversores2_00() {
		// An immutable empty list: no JSON steps for this layout.
		return Collections.emptyList();
	}
	
	@Override
	protected List<PreConversor> getPreConversores3_00() {
		return Collections.emptyList();
	}

	@Override
	protected List<PreConversor> getPreConversores3_10() {
		return Collections.emptyList();
	}
	
	@Override
	protected List<PreConversor> getPreConversores4_00() {
		// A new mutable list on each call, listing JSON to Oobj XML, then Oobj XML to Sefaz XML
		// for model NFE, then Sefaz normalization for NFE.
		List<PreConversor> l = new ArrayList<PreConversor>();
		l.add(new PreConversorEnvioNfeJsonToXmlOobjV4_00());
		l.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFE));
		l.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFE));
		return l;
	}

}
