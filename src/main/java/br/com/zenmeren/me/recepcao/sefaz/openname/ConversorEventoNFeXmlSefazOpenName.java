package br.com.zenmeren.me.recepcao.sefaz.openname;

import br.com.zenmeren.me.recepcao.sefaz.ConversorEventoNFeXmlSefaz;

import org.dom4j.Element;

/**
 * Ao receber o arquivo XML de evento de NFe da SEFAZ com esta implementacao, nao havera
 * alteracoes com relacao a identacao XML ou espacos em branco e codificacao.
 *
 */
public class ConversorEventoNFeXmlSefazOpenName extends ConversorEventoNFeXmlSefaz {

	protected ConversorEventoNFeXmlSefazOpenName(Element xconv) {
		super(xconv);
	}

	/**
	 * Same path prefix as the other SEFAZ patterns; the file name must start with
	 * evento-nfe-sefaz-comp-.
	 */
	private static final String PADRAO_MSG_EVENTO_SEFAZ_XML_OPENNAME = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*evento-nfe-sefaz-comp-([A-Za-z0-9-_]+)\\.xml";
	private static ConversorEventoNFeXmlSefazOpenName instance;

	/**
	 * The first xconv wins; any later argument is ignored once the instance exists.
	 */
	public static synchronized ConversorEventoNFeXmlSefazOpenName getInstance(Element xconv)
	{
		if (instance == null)
			instance = new ConversorEventoNFeXmlSefazOpenName(xconv);
		return instance;
	}

	@Override
	public String getPadraoEntradaDefault() {
		return PADRAO_MSG_EVENTO_SEFAZ_XML_OPENNAME;
	}
}
