/*
 * Deprecated pre-converter that reuses the NFCe simplified TXT-to-Oobj 3.10 conversion under the
 * SAT_CFE model, compatible only with CFe versions 0.06 and 0.07.
 */
package br.com.zenmeren.me.recepcao.txtsimplificado;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

@Deprecated
public class PreConversorEnvioCFeV006eV007TxtSimplToXmlOobjV3_10 extends PreConversorEnvioNFCeTxtSimplToXmlOobjV3_10 {

	public PreConversorEnvioCFeV006eV007TxtSimplToXmlOobjV3_10(boolean fazerValidacao) {
		super(MODELO_ME.SAT_CFE, fazerValidacao);
	}
	
	@Override
	public boolean isCompativel(VERSAO_ME versao) {
		return versao == VERSAO_ME.CFE_0_06 || versao == VERSAO_ME.CFE_0_07;
	}

}
