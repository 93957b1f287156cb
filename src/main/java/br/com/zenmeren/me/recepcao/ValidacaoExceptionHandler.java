package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoHandlingException;

/**
 * Interface utilizada para especificar as operacoes de tratamento das mensagens.
 *
 */
public interface ValidacaoExceptionHandler {

	/**
	 * Método para efetuar as operações necessárias para o tratamento de mensagens, ou seja, enviar, apagar ou transferir
	 * uma mensagem crua.
	 *
	 * @param mensagem
	 *            a ser tratada.
	 * @throws ValidacaoHandlingException
	 *             em caso de falha no handler.
	 */
	void handle(EMensagemCrua mensagem) throws ValidacaoHandlingException;

}
