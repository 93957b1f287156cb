/*
 * Copies the fields of the 'retirada' child of a dom4j element into the caller's TLocal, changing
 * it in place and returning nothing. Street, number, district, city code, city name and UF are
 * copied as read. Every other field is copied only when its text is non-blank, so null, empty or
 * whitespace-only text leaves that field unset.
 */
package br.com.zenmeren.me.recepcao.json.conversor;

import br.com.zenmeren.nfe.TLocal;
import br.com.zenmeren.nfe.TUf;
import br.com.zenmeren.util.xml.Dom4JUtil;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class ConversorNfeJsonOobjToXmlOobjRetirada {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private ConversorNfeJsonOobjToXmlOobjRetirada() {
	}

	/**
	 * The retirada argument must not be null because it is filled in place: at least the UF setter
	 * always runs on it.
	 */
	public static void converterParaXmlOobj(TLocal retirada, Element documentoNaoTratado) {
		converterInfNfeRetirada(retirada, documentoNaoTratado);
	}

	private static void converterInfNfeRetirada(TLocal retirada, Element documentoNaoTratado) {
		Element retiradaNaoTratado = Dom4JUtil.getElementByName(documentoNaoTratado, "retirada");
		// CPF takes precedence over CNPJ. With cpf '1' and cnpj '2' only CPF is set, and with cpf
		// '  ' and cnpj '2' only CNPJ is set. If both are blank, neither is set. Each value is
		// read twice, once for the test and once for the setter, so a renamed key must change in
		// both calls.
		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(retiradaNaoTratado, "cpf"))) {
			retirada.setCPF(Dom4JUtil.getElementContent(retiradaNaoTratado, "cpf"));
		} else if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(retiradaNaoTratado, "cnpj"))) {
			retirada.setCNPJ(Dom4JUtil.getElementContent(retiradaNaoTratado, "cnpj"));
		}

		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(retiradaNaoTratado, "xnome"))) {
			retirada.setXNome(Dom4JUtil.getElementContent(retiradaNaoTratado, "xnome"));
		}

		// Unlike the guarded fields, street and number are set even when their text is blank.
		retirada.setXLgr(Dom4JUtil.getElementContent(retiradaNaoTratado, "xlgr"));
		retirada.setNro(Dom4JUtil.getElementContent(retiradaNaoTratado, "nro"));

		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(retiradaNaoTratado, "xcpl"))) {
			retirada.setXCpl(Dom4JUtil.getElementContent(retiradaNaoTratado, "xcpl"));
		}

		retirada.setXBairro(Dom4JUtil.getElementContent(retiradaNaoTratado, "xbairro"));
		retirada.setCMun(Dom4JUtil.getElementContent(retiradaNaoTratado, "cmun"));
		retirada.setXMun(Dom4JUtil.getElementContent(retiradaNaoTratado, "xmun"));
		// The uf text goes through TUf.Enum.forString before it is set, so what ends up in UF
		// depends on how that generated enum resolves the text.
		retirada.setUF(TUf.Enum.forString(Dom4JUtil.getElementContent(retiradaNaoTratado, "uf")));

		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(retiradaNaoTratado, "cep"))) {
			retirada.setCEP(Dom4JUtil.getElementContent(retiradaNaoTratado, "cep"));
		}

		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(retiradaNaoTratado, "cpais"))) {
			retirada.setCPais(Dom4JUtil.getElementContent(retiradaNaoTratado, "cpais"));
		}

		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(retiradaNaoTratado, "xpais"))) {
			retirada.setXPais(Dom4JUtil.getElementContent(retiradaNaoTratado, "xpais"));
		}

		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(retiradaNaoTratado, "fone"))) {
			retirada.setFone(Dom4JUtil.getElementContent(retiradaNaoTratado, "fone"));
		}

		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(retiradaNaoTratado, "email"))) {
			retirada.setEmail(Dom4JUtil.getElementContent(retiradaNaoTratado, "email"));
		}

		if (StringUtils.isNotBlank(Dom4JUtil.getElementContent(retiradaNaoTratado, "ie"))) {
			retirada.setIE(Dom4JUtil.getElementContent(retiradaNaoTratado, "ie"));
		}
	}
}
