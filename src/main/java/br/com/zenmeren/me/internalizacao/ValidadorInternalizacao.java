/*
 * Contract for validating one EMensagemCrua subtype; an implementation rejects a message by
 * throwing ValidacaoException.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;

public interface ValidadorInternalizacao<T extends EMensagemCrua> {

    public void validar(T emp) throws ValidacaoException;

}
