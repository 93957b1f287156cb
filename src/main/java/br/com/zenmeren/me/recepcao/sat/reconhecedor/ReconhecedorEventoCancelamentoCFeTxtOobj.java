/*
 * Accepts a raw message as a cancellation event batch file only when SAT is enabled and the
 * superclass matches it against the file-name pattern. One shared instance is built eagerly and
 * handed out by getInstance, since the constructor is private.
 */
package br.com.zenmeren.me.recepcao.sat.reconhecedor;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

/**
 * Reconhecimento de um CFe cancelado em arquivo de lote de eventos.
 *
 */
public class ReconhecedorEventoCancelamentoCFeTxtOobj extends ReconhecedorDeDocumento {

    /**
     * Matches names such as "loteevento-123.txt": one to fifteen digits between the prefix and
     * ".txt".
     */
    public static final String PATTERN_ENTRADA = "loteevento-[0-9]{1,15}\\.txt" ;
    
    private static final ReconhecedorEventoCancelamentoCFeTxtOobj INSTANCE = new ReconhecedorEventoCancelamentoCFeTxtOobj() ;

    private ReconhecedorEventoCancelamentoCFeTxtOobj() {
        super( PATTERN_ENTRADA );
    }
    
    public static ReconhecedorEventoCancelamentoCFeTxtOobj getInstance() {
        return INSTANCE ;
    }
    
    @Override
    public boolean reconhece( EMensagemCrua msg ) {
        // The SAT switch is checked first, so with SAT disabled the name pattern is never tested.
        if (isSatHabilitado() && super.reconhece( msg )) {
            return true;
        }
        
        return false ;
    }
    
 
}
