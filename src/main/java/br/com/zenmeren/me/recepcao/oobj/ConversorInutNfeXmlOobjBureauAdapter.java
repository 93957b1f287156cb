/*
 * Bureau adapter for the older OOBJ inutilização converter. It reads the environment from
 * MTPConfig per issuer.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.recepcao.ConversorInut;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import org.dom4j.Element;

public class ConversorInutNfeXmlOobjBureauAdapter extends ConversorInutNfeXmlOobjAntigo implements ConversorInut {

	/**
	 * Passes a null xconv to the parent.
	 */
	public ConversorInutNfeXmlOobjBureauAdapter(){
		super(null);
	}
	
	public ConversorInutNfeXmlOobjBureauAdapter(Element xconv) {
		super(xconv);
	}

	protected TIPO_AMBIENTE getAmbienteConfig(UCpfCnpj cnpj) {
		return MTPConfig.getAmbiente(cnpj);
	}
	
	/**
	 * Matches names such as inut-15.xml, optionally after folders; it has no -noimp suffix.
	 */
	public static String getPadraoEntrada(){
		return "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inut-[0-9]{1,15}\\.xml";
	}
}
