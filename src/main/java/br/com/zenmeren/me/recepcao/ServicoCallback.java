package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

import java.util.Set;

/**
 * Essa interface tem como objetivo permitir que configuracoes de alguns servicos possam ser
 * "descobertas" por outros servicos.
 * <p>
 * Uma implementacao dessa interface, deve ser capaz de revelar os padroes de mensagens que
 * reconhece
 * </p>
 *
 * @see AbstractRecepcaoCallback
 */
public interface ServicoCallback extends AbstractRecepcaoCallback<EMensagemCrua> {
	/**
	 * Recupera uma copia dos reconhecedores atuais de mensagens cruas.
	 *
	 * @return Uma copia (cópia rasa) dos reconhecedores atuais de mensagens cruas.
	 */
	Set<ReconhecedorMensagemCrua> getReconhecedores();
}
