/*
 * JSON-to-Micros-TXT pre-converter for CF-e layout V006. It is built with the NFC-e model and
 * keeps the parent's conversion, but matches only the CFE_0_06 version.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

public class PreConversorEnvioCfeV006MicrosJsonToTxtMicrosV4_00 extends PreConversorEnvioNFCeMicrosJsonToTxtMicrosV4_00{
    public PreConversorEnvioCfeV006MicrosJsonToTxtMicrosV4_00() {
        super(MODELO_ME.NFCE);
    }

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        return versao == VERSAO_ME.CFE_0_06;
    }
}
