/*
 * Same JSON extraction as the NFCe 3.10 HTTP-integration step; only reports version NFCE_4_00.
 */
package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioNfceIntegracaoHttpJsonToXmlOobjV4_00 extends PreConversorEnvioNfceJsonToXmlOobjV3_10 {

	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFCE_4_00;
	}
	
}
