package br.com.zenmeren.me.recepcao.sefaz.openname;

import br.com.zenmeren.me.recepcao.sefaz.ConversorInutilizacaoNfeSefaz;

import org.dom4j.Element;

/**
 * Ao receber o arquivo XML de inutilizacao de NFe da SEFAZ com esta implementacao,
 * nao havera alteracoes com relacao a identacao XML e espacos em branco.
 *
 */
public class ConversorInutilizacaoNfeSefazOpenName extends ConversorInutilizacaoNfeSefaz {

	private static ConversorInutilizacaoNfeSefazOpenName instance;

	protected ConversorInutilizacaoNfeSefazOpenName(Element xconv) {
		super(xconv);
	}
	
	/**
	 * Lazily created under the class lock; only the first call's xconv is kept.
	 */
	public static synchronized ConversorInutilizacaoNfeSefazOpenName getInstance(Element xconv)
	{
		if (instance == null)
			instance = new ConversorInutilizacaoNfeSefazOpenName(xconv);
		return instance;
	}

	/**
	 * The file name must be inutilizacao-nfe-sefaz-comp-<id>.xml, optionally preceded by
	 * directories.
	 */
	private static final String PADRAO_MSG_INUT_SEFAZ_OPENNAME = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*inutilizacao-nfe-sefaz-comp-([A-Za-z0-9-_]+)\\.xml";
	
	public String getPadraoEntradaDefault()
	{
		return PADRAO_MSG_INUT_SEFAZ_OPENNAME;
	}
}
