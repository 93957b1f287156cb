/*
 * Reuses the older SP inutilização text converter, taking the ambiente per CNPJ from MTPConfig and
 * exposing its own file-name pattern.
 */
package br.com.zenmeren.me.recepcao.txt;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.recepcao.ConversorInut;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import org.dom4j.Element;

public class ConversorInutNfeTxtOobjBureau extends ConversorInutNfeTxtSPAntigo implements ConversorInut {

	public ConversorInutNfeTxtOobjBureau() {
		super(null);
	}

	public ConversorInutNfeTxtOobjBureau(Element xconv) {
		super(xconv);
	}

	@Override
	protected TIPO_AMBIENTE getAmbienteConfig(UCpfCnpj cnpj) {
		return MTPConfig.getAmbiente(cnpj);
	}

	public static String getPadraoEntrada() {
		// Matches optional directory segments ending in "/" or "\", then "inut" or "inutnfce", a
		// hyphen, 1 to 15 digits and ".txt", e.g. "saida/inutnfce-42.txt".
		return "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inut(nfce)?-[0-9]{1,15}\\.txt";
	}

}
