package br.com.zenmeren.conversor.txt;

import br.com.zenmeren.util.config.Config;

/**
 * Conversor do TXT de lote da OpenSolution (arquivos n&lt;lote&gt;[-n].txt) para o XML Oobj do lote
 * de NF-e 1.10. O leiaute proprio da OpenSolution nao aparece no codigo: o que os chamadores mostram
 * (o emitente lido da linha C02, o lote do nome do arquivo, o XML Oobj 1.10 na saida) e o do TXT-SP,
 * entao o texto e lido com os grupos do TXT-SP 1.10 de {@link ConversorTxtXml}.
 */
public class ConversorTxtXmlOpenSolution extends ConversorTxtXml {

	@Override
	protected Config mapCampos() {
		return null;
	}

	/**
	 * This static method hides the parent's converter rather than overriding it, and passes the
	 * text and lot through unchanged, so both entry points give the same XML.
	 */
	public static String converter(String conteudoTxt, long idLote) throws FalhaArquivoException {
		return ConversorTxtXml.converter(conteudoTxt, idLote);
	}
}
