/*
 * Inherits the V007 conversion unchanged, but isCompativel now answers true only for CFE_0_08, so
 * CFE_0_07 input no longer matches here.
 */
package br.com.zenmeren.me.recepcao.txtsimplificado;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioCfeV008TxtSimplToNfceXmlOobjV4_00 extends PreConversorEnvioCfeV007TxtSimplToNfceXmlOobjV4_00{

	public PreConversorEnvioCfeV008TxtSimplToNfceXmlOobjV4_00(boolean fazerValidacao) {
		super(fazerValidacao);
	}
	
	@Override
	public boolean isCompativel(VERSAO_ME versao) {
		return versao == VERSAO_ME.CFE_0_08;
	}
}
