/*
 * Response generator that accepts every message with a warning log and produces no responses.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DescartaGeradorRespostas implements GeradorRespostas {
	private static Logger log = Logger.getLogger(DescartaGeradorRespostas.class);

	public DescartaGeradorRespostas() {
	}
	
	/**
	 * Returns a new empty list on each call, never null.
	 */
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		return new ArrayList<EMensagemCrua>();
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		log.warn(new StringBuilder("Descartando mensagem (nao gerarei resposta): ").append(env.getIdentificacao()).toString());
		return true;
	}

}
