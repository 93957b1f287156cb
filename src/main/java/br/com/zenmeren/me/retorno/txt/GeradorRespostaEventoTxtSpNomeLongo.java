/*
 * Reuses the Oobj event TXT reply unchanged and only swaps recognition to the long-name event
 * converter's static check.
 */
package br.com.zenmeren.me.retorno.txt;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.txt.ConversorEventoNFeTxtOobjNomeLongo;

public class GeradorRespostaEventoTxtSpNomeLongo extends GeradorRespostaEventoNFeTxtOobj {
	
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return ConversorEventoNFeTxtOobjNomeLongo.s_reconhece(msg);
	}
	
}
