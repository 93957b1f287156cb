/*
 * Keeps the V006 JSON conversion unchanged and matches only the CFE_0_07 version instead.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioCfeV007MicrosJsonToTxtMicrosV4_00 extends PreConversorEnvioCfeV006MicrosJsonToTxtMicrosV4_00{
    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        return versao == VERSAO_ME.CFE_0_07;
    }
}
