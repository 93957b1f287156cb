/*
 * Extends the NFCe HTTP JSON step; the extraction is shared, only version NFE_4_00 differs.
 */
package br.com.zenmeren.me.recepcao.json;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioNfeIntegracaoHttpJsonToXmlOobjV4_00 extends PreConversorEnvioNfceJsonToXmlOobjV3_10 {
	
	@Override
	public VERSAO_ME getVersaoME() {
		return VERSAO_ME.NFE_4_00;
	}
}
