/*
 * Validator that accepts every message without checking anything, reachable through the shared
 * instance from getInstance(); the public default constructor still allows other instances.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;

public class DefaultValidadorInternalizacao implements ValidadorInternalizacao<EMensagemProcessavel> {

    private static final ValidadorInternalizacao instancia = new DefaultValidadorInternalizacao();

    @Override
    public void validar(EMensagemProcessavel emp) throws ValidacaoException {
        // valida nada
    }

    public static ValidadorInternalizacao getInstance() {
        return instancia;
    }

}
