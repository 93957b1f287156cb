/*
 * Keeps the V007 JSON conversion unchanged and matches only the CFE_0_08 version.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioCfeV008MicrosJsonToTxtMicrosV4_00 extends PreConversorEnvioCfeV007MicrosJsonToTxtMicrosV4_00 {

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        return versao == VERSAO_ME.CFE_0_08;
    }

}
