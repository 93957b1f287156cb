/*
 * Singleton recognizer for files named like cielopos-42.txt (1 to 25 digits). It claims them only
 * while SAT is not enabled.
 */
package br.com.zenmeren.me.recepcao.cielo.reconhecedor;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorPOSCielo extends ReconhecedorDeDocumento {

    public static final String PATTERN_ENTRADA = "cielopos-[0-9]{1,25}\\.txt";
    private static final ReconhecedorPOSCielo INSTANCE = new ReconhecedorPOSCielo();

    private ReconhecedorPOSCielo() {
        super(PATTERN_ENTRADA);
    }

    public static ReconhecedorPOSCielo getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        if (super.reconhece(msg)) {
            if (!isSatHabilitado()) {
                return true;
            }
        }
        return false;
    }

}
