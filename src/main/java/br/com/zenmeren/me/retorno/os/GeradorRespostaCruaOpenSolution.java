/*
 * Produces the error reply for a raw message recognized as OpenSolution NFe text. The reply is one
 * outgoing message named like the input, with its extension replaced by .err. Its text carries the
 * validation code, description and exception message, or a generic text when no exception is
 * attached.
 */
package br.com.zenmeren.me.retorno.os;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.os.ConversorLoteNfeTxtOpenSolutionAdapter;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.Mensagem;

import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaCruaOpenSolution implements GeradorRespostas {
	private static Logger log = Logger.getLogger(GeradorRespostaCruaOpenSolution.class);
	
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// O nome do arquivo de saida sera igual ao de entrada, mas com extensao .err
		String nomeSaida = env.getMetaMensagem().getNome();
		// A name without a dot makes lastIndexOf return -1, and substring then throws.
		nomeSaida = nomeSaida.substring(0, nomeSaida.lastIndexOf('.')) + ".err";
		
		String conteudo;
		if(env.getException() != null)	{
			Mensagem msg = env.getException().getMensagem();
			conteudo = String
					.format("O arquivo da NFE eh invalido: %s-%s: %s",
							msg.getCodigoString(), msg.getDescricao(),
							env.getException().getMessage());
		}
		else {
			// Normalmente somente as mensagens invalidas chegam aqui
			log.error("Mensagem crua nao veio com erro de validacao.");
			conteudo = "A NFE nao foi autorizada por um motivo desconhecido.";
		}
		
		return RetornoUtil.gerarListMensagemCrua(nomeSaida, conteudo);
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		// The exact class check excludes subclasses such as lot envelopes, so only plain raw
		// messages are answered here.
		if(env.getClass().equals(EMensagemCrua.class) 
                && ConversorLoteNfeTxtOpenSolutionAdapter.s_reconhece(env)) {
			return true;
		}
		return false;
	}

}
