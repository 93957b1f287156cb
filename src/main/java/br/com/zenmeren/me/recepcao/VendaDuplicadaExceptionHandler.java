/*
 * Single-method contract for acting on a raw message treated as a duplicated sale.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

public interface VendaDuplicadaExceptionHandler {
    void handle(EMensagemCrua emsg);
}
