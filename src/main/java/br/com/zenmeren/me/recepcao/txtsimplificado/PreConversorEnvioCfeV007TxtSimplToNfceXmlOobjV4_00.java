/*
 * Reuses the whole V006 simplified-text conversion and only narrows compatibility, so isCompativel
 * accepts the CFE_0_07 layout and nothing else.
 */
package br.com.zenmeren.me.recepcao.txtsimplificado;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioCfeV007TxtSimplToNfceXmlOobjV4_00 extends PreConversorEnvioCfeV006TxtSimplToNfceXmlOobjV4_00{

	public PreConversorEnvioCfeV007TxtSimplToNfceXmlOobjV4_00(boolean fazerValidacao) {
		super(fazerValidacao);
	}
	
	@Override
	public boolean isCompativel(VERSAO_ME versao) {
		return versao == VERSAO_ME.CFE_0_07;
	}
}
