/*
 * Event-message validator whose one shared instance accepts every message: validar has an empty
 * body, so it never throws and changes nothing.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;

public class ValidadorInternalizacaoEvento implements ValidadorInternalizacao<EMensagemProcessavel> {
    
    /**
     * Created eagerly at class load; getInstance always returns this same object.
     */
    private static ValidadorInternalizacaoEvento instance = new ValidadorInternalizacaoEvento();
    
    private ValidadorInternalizacaoEvento() {
        
    }
    
    public static ValidadorInternalizacaoEvento getInstance(){
        return instance;
    }

    @Override
    public void validar(EMensagemProcessavel emp) throws ValidacaoException {
        
    }
    
}
