/*
 * Wraps response text in an outgoing EMensagemCrua whose name NomeArquivoND derives from the input
 * name and a given timestamp.
 */
package br.com.zenmeren.me.retorno.nd;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.nd.NomeArquivoND;

import java.util.Date;

public final class RespostaNDUtil {
	private RespostaNDUtil() {
		// desativa o construtor
	}

	public static EMensagemCrua gerarMensagemCrua(String nomeEntrada,
			String conteudo, Date dataHora) {
		EMetaMensagem meta = new EMetaMensagem();

		// The output name depends on both the input envelope name and dataHora, so the caller's
		// timestamp shapes the file name.
		NomeArquivoND nomeNd = new NomeArquivoND(nomeEntrada);
		meta.setNome(nomeNd.getNomeSaida(dataHora));

		EMensagemCrua msg = new EMensagemCrua();
		msg.setConteudo(conteudo);
		msg.setDirecao(EMensagemCrua.DIRECAO.SAIDA);
		msg.setMetaMensagem(meta);
		return msg;
	}
}
