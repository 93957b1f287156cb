/*
 * Singleton recognizer that reuses ReconhecedorPOSCielo's cielopos- pattern but accepts matching
 * files only while SAT is enabled.
 */
package br.com.zenmeren.me.recepcao.cielo.reconhecedor;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorPOSCieloSAT extends ReconhecedorDeDocumento {

    private static final ReconhecedorPOSCieloSAT INSTANCE = new ReconhecedorPOSCieloSAT();

    private ReconhecedorPOSCieloSAT() {
        super(ReconhecedorPOSCielo.PATTERN_ENTRADA);
    }

    public static ReconhecedorPOSCieloSAT getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        if (super.reconhece(msg)) {
            if (isSatHabilitado()) {
                return true;
            }
        }
        return false;
    }

}
