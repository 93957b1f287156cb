/*
 * Contract for processing one processable message, reporting failures as ProcessamentoException.
 */
package br.com.zenmeren.me.processamento;

import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.processamento.exception.ProcessamentoException;

public interface IProcessador {

	public void processar(EMensagemProcessavel me) throws ProcessamentoException;

}
