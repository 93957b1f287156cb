/*
 * Lot response in fixed-width form: the parent's TXT lot content is reformatted per record type by
 * Texto.transformarTamanhoFixo.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.util.Texto;

public class GeradorRespostaLoteTxtSpTamanhoFixo extends GeradorRespostaLoteTxt {
	
	@Override
	protected String gerarConteudo(RetConsReciNFeDocument retDoc) {
		
		String retorno = super.gerarConteudo(retDoc);
		String delimitador = "|";
		String delimitadorRegex = "\\|";
		// These layouts match the fixed-width print response, with 4n where the receipt-query
		// variant uses 3.
		String[] formatoItens = { "A|15n|1|4n|255|2", "B|44|3n|9n|19|4n|255|9|9|15|64" };
		
		return Texto.transformarTamanhoFixo(retorno, delimitador, delimitadorRegex, formatoItens);
	}
	
}
