package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

import java.io.File;

/**
 * Conversor para a V006 do CF-e, que informa o valor 40 no campo de ICMS da gorjeta.
 */
public class PreConversorEnvioCfeV006TxtMicrosToTxtSimplV4_00 extends PreConversorEnvioNFCeTxtMicrosToTxtSimplV4_00 {

    /**
     * Sent in the tip (gorjeta) ICMS field in place of the parent's value.
     */
    private static final String ICMS_GORJETA = "40";

    PreConversorEnvioCfeV006TxtMicrosToTxtSimplV4_00(File file) {
        super(file);
    }

    public PreConversorEnvioCfeV006TxtMicrosToTxtSimplV4_00(boolean fazerValidacao) {
        super(fazerValidacao);
    }

    @Override
    protected String getIcmsGorjeta() {
        return ICMS_GORJETA;
    }

    @Override
    public boolean isCompativel(VERSAO_ME versao) {
        // Restricted to CF-e 0.06; subclasses narrow it to their own version.
        return versao == VERSAO_ME.CFE_0_06;
    }

}
