/*
 * Singleton recognizer for files named cfecanccielopos- plus 1 to 25 digits and .txt, e.g.
 * cfecanccielopos-42.txt. Such files are accepted only while SAT is enabled.
 */
package br.com.zenmeren.me.recepcao.cielo.reconhecedor;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorPOSCieloCancelamentoSAT extends ReconhecedorDeDocumento {

    public static final String PATTERN_ENTRADA = "cfecanccielopos-[0-9]{1,25}\\.txt";
    private static final ReconhecedorPOSCieloCancelamentoSAT INSTANCE = new ReconhecedorPOSCieloCancelamentoSAT();

    private ReconhecedorPOSCieloCancelamentoSAT() {
        super(PATTERN_ENTRADA);
    }

    public static ReconhecedorPOSCieloCancelamentoSAT getInstance() {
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
