/*
 * Declares a single test of whether an implementation accepts a raw message.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

public interface ReconhecedorMensagemCrua {
    boolean reconhece(EMensagemCrua mens);
}
