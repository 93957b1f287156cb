package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.oobj.ConversorInutNfeXmlOobj;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class ConversorInutNfeJsonOobj extends ConversorInutNfeXmlOobj {

	/**
	 * Accepts names like "inut-7.json" under any number of directory segments; "inutnfce-7.json"
	 * is left to the NFCe converter.
	 */
	public static final String PADRAO_MSG_INUT_JSON = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inut-[0-9]{1,15}\\.json";

	private static ConversorInutNfeJsonOobj instance;

	protected ConversorInutNfeJsonOobj(Element xconv) {
		super(xconv);
	}

	/**
	 * Obtem o conversor de inutilizacao de nfe para json oobj.
	 * 
	 * @param xconv o {@link Element XML} de configuracao utilizado pelo conversor.
	 * 
	 * @return o conversor de inutilizacao de nfe para o formato json oobj.
	 */
	public static ConversorInutNfeJsonOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorInutNfeJsonOobj.class) {
				if (instance == null) {
					instance = new ConversorInutNfeJsonOobj(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	public List<PreConversor> getPreConversores() {
		// The returned list is immutable and holds one JSON to XML Oobj step.
		return Collections.<PreConversor>singletonList(new PreConversorInutNfeJsonOobjToXmlOobj());
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_INUT_JSON;
	}

}
