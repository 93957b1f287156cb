/*
 * CF-e V007 TXT pre-converter. It inherits the V006 behavior, including its ICMS value for the
 * gorjeta, matches only CFE_0_07, and leaves the change value out of the output.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.util.LeitorTextoDelimitado;

public class PreConversorEnvioCfeV007TxtMicrosToTxtSimplV4_00 extends PreConversorEnvioCfeV006TxtMicrosToTxtSimplV4_00 {

    public PreConversorEnvioCfeV007TxtMicrosToTxtSimplV4_00(boolean fazerValidacao) {
        super(fazerValidacao);
    }

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        return versao == VERSAO_ME.CFE_0_07;
    }
    
    @Override
    String getVTroco(LeitorTextoDelimitado.Grupo t) {
        return "";
    }

}
