/*
 * Accepts files named simpl-<1 to 18 digits>.txt only while isSatHabilitado is false. This mirrors
 * ReconhecedorCFeTXTSimplificado, which shares the pattern and requires the flag to be true, so a
 * matching name alone never settles which recognizer takes the file.
 */
package br.com.zenmeren.me.recepcao.txtsimplificado;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public final class ReconhecedorNFCeTXTSimplificado extends ReconhecedorDeDocumento {
    public static final String PATTERN_ENTRADA = "simpl-[0-9]{1,18}\\.txt";

    private ReconhecedorNFCeTXTSimplificado() {
        super(PATTERN_ENTRADA);
    }
    
    private static final ReconhecedorNFCeTXTSimplificado INSTANCE = new ReconhecedorNFCeTXTSimplificado();
    
    public static ReconhecedorNFCeTXTSimplificado getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        if(super.reconhece(msg) && !isSatHabilitado()) {
            return true;
        }else {
            return false;
        }
    }
}
