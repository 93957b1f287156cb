/*
 * Accepts files named simpl-<1 to 18 digits>.txt only while isSatHabilitado is true.
 * ReconhecedorNFCeTXTSimplificado uses the same pattern but accepts only while the flag is false,
 * so the flag decides which of the two claims such a file.
 */
package br.com.zenmeren.me.recepcao.txtsimplificado;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public final class ReconhecedorCFeTXTSimplificado extends ReconhecedorDeDocumento {
    public static final String PATTERN_ENTRADA = "simpl-[0-9]{1,18}\\.txt";

    private ReconhecedorCFeTXTSimplificado() {
        super(PATTERN_ENTRADA);
    }
    
    private static final ReconhecedorCFeTXTSimplificado INSTANCE = new ReconhecedorCFeTXTSimplificado();
    
    public static ReconhecedorCFeTXTSimplificado getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        if(super.reconhece(msg) && isSatHabilitado()) {
            return true;
        }else {
            return false;
        }
    }
}
