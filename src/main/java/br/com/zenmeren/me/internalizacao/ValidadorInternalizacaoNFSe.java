/*
 * NFSe validator whose one eagerly created instance, returned by every getInstance call, accepts
 * every message because validar has an empty body and never throws.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;

public class ValidadorInternalizacaoNFSe implements ValidadorInternalizacao<EMensagemProcessavel> {

    private static ValidadorInternalizacaoNFSe instance = new ValidadorInternalizacaoNFSe();

    private ValidadorInternalizacaoNFSe() {

    }

    public static ValidadorInternalizacaoNFSe getInstance() {
        return instance;
    }

    @Override
    public void validar(EMensagemProcessavel emp) throws ValidacaoException {

    }

}
