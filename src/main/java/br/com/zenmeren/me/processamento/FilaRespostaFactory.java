package br.com.zenmeren.me.processamento;

import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiramentoException;

/**
 * Factory de enfileiradores para a troca de Mensagens entre componentes 
 */
public interface FilaRespostaFactory {

	/**
	 * Returns the queue on which the response for the given message should be enqueued.
	 */
	public Enfileirador getEnfileirador( EMensagemProcessavel emsg ) throws EnfileiramentoException;

}
