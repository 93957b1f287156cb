/*
 * Reuses the SP TXT cancellation reply format, answering only the messages that
 * ConversorCancNfeTxtSeniorAntigo recognizes.
 */
package br.com.zenmeren.me.retorno.senior;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.senior.ConversorCancNfeTxtSeniorAntigo;
import br.com.zenmeren.me.retorno.txt.GeradorRespostaCancNfeTxtSp;

public class GeradorRespostaCancNfeTxtSenior extends
		GeradorRespostaCancNfeTxtSp {

	@Override
	public boolean reconhece(EMensagemCrua env) {
		return ConversorCancNfeTxtSeniorAntigo.s_reconhece(env);
	}
}
