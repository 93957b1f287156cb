/*
 * Behaves as the V007 TXT pre-converter, so the change value is still left out of the IDE line,
 * but matches only CFE_0_08.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioCfeV008TxtMicrosToTxtSimplV4_00 extends PreConversorEnvioCfeV007TxtMicrosToTxtSimplV4_00 {
    
    public PreConversorEnvioCfeV008TxtMicrosToTxtSimplV4_00(boolean fazerValidacao) {
        super(fazerValidacao);
    }

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        return versao == VERSAO_ME.CFE_0_08;
    }

}
