package br.com.zenmeren.me.recepcao.txtsimplificado;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

/**
 * Pre-conversor do TXT Simplificado para o XML NFCe Oobj 4.00, compatível apenas com a versão 0.06 do SAT-CFe.
 */
public class PreConversorEnvioCfeV006TxtSimplToNfceXmlOobjV4_00 extends PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00 {

	public PreConversorEnvioCfeV006TxtSimplToNfceXmlOobjV4_00(boolean fazerValidacao) {
		super(MODELO_ME.SAT_CFE, fazerValidacao);
	}
	
	@Override
	public boolean isCompativel(VERSAO_ME versao) {
		return versao == VERSAO_ME.CFE_0_06;
	}

}
