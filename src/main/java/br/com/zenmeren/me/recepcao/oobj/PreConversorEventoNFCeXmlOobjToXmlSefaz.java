/*
 * Converts NFC-e events by reusing the NFe Oobj-to-SEFAZ event converter unchanged, differing only
 * by reporting version NFCE_EVENTO_1_00.
 */
package br.com.zenmeren.me.recepcao.oobj;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEventoNFCeXmlOobjToXmlSefaz extends PreConversorEventoNFeXmlOobjToXmlSefaz {
	
	public PreConversorEventoNFCeXmlOobjToXmlSefaz() {
	}
	
	public PreConversorEventoNFCeXmlOobjToXmlSefaz(boolean fazerValidacao) {
		this.setFazerValidacaoAntes(fazerValidacao);
	}
	
	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFCE_EVENTO_1_00;
	}
	
}
