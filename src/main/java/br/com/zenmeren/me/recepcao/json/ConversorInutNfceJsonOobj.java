package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.recepcao.PreConversor;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * Differs from the NFe version only in model, pre-converter and file name pattern.
 */
public class ConversorInutNfceJsonOobj extends ConversorInutNfeJsonOobj {

	public static final String PADRAO_MSG_INUT_JSON = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inutnfce-[0-9]{1,15}\\.json";

	private static ConversorInutNfceJsonOobj instance;

	/**
	 * Protected so a subclass can extend it, although getInstance always builds this exact class.
	 */
	protected ConversorInutNfceJsonOobj(Element xconv) {
		super(xconv);
	}

	/**
	 * Obtem o conversor de inutilizacao de nfce para json oobj.
	 * 
	 * @param xconv o {@link Element XML} de configuracao utilizado pelo conversor.
	 * 
	 * @return o conversor de inutilizacao de nfce para o formato json oobj.
	 */
	public static ConversorInutNfceJsonOobj getInstance(Element xconv) {
		if (instance == null) {
			synchronized (ConversorInutNfceJsonOobj.class) {
				if (instance == null) {
					instance = new ConversorInutNfceJsonOobj(xconv);
				}
			}
		}
		return instance;
	}

	@Override
	public MODELO_ME getModelo() {
		return MODELO_ME.NFCE;
	}

	@Override
	public List<PreConversor> getPreConversores() {
		// Single immutable step: the inutilization JSON goes straight to XML Oobj.
		return Collections.<PreConversor>singletonList(new PreConversorInutNfceJsonOobjToXmlOobj());
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_INUT_JSON;
	}

	/**
	 * Ignores the xml and always returns the NFCe model code, instead of reading it from the
	 * content.
	 */
	@Override
	protected String getCodModelo(String xml) {
		return getModelo().getCodigoModelo();
	}

}
