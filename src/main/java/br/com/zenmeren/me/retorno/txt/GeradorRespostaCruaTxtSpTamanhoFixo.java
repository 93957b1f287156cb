/*
 * Turns the parent's pipe-delimited receipt response into fixed-width text by passing it, with
 * per-record layouts, to Texto.transformarTamanhoFixo.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.nfe.RetConsReciNFeDocument;
import br.com.zenmeren.util.Texto;

public class GeradorRespostaCruaTxtSpTamanhoFixo extends GeradorRespostaCruaTxt {
	
	@Override
	protected String gerarTxtRetorno(EMensagemCrua env, RetConsReciNFeDocument ret) {
		
		String retorno = super.gerarTxtRetorno(env, ret);
		String delimitador = "|";
		String delimitadorRegex = "\\|";
		// There is one layout per record type, keyed by its leading letter (A, B), with one entry
		// per following field.
		String[] formatoItens = { "A|15n|1|3|255|2", "B|44|3n|9n|19|3|255|9|9|15|64" };
		
		return Texto.transformarTamanhoFixo(retorno, delimitador, delimitadorRegex, formatoItens);
	}
	
}
