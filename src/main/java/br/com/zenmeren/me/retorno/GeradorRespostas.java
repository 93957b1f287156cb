package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;

import java.util.List;

/**
 * Generators are also recognizers: RespostaService uses the first one that recognizes the message.
 */
public interface GeradorRespostas extends ReconhecedorMensagemCrua {
	
	/**
	 * @param msg mensagem recebida
	 * @return Lista de mensagens de resposta a entregar
	 */
	public List<EMensagemCrua> gerarResposta(EMensagemCrua msg);
	
}
