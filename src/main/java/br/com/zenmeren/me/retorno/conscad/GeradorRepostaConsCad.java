/*
 * Produces the return file for a registry-query (consCad) message. reconhece accepts file names of
 * the consCad form, and gerarResposta returns a one-element list. A typed envelope is reused in
 * place, with its content replaced by the serialized query result. Any other message is copied
 * into a new message whose content is unchanged.
 */
package br.com.zenmeren.me.retorno.conscad;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsCad;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.inf.portalfiscal.nfe2_00.RetConsCadDocument;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRepostaConsCad implements GeradorRespostas {

	private static final Logger	LOG	= Logger.getLogger(GeradorRepostaConsCad.class);

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		String filename = msg.getMetaMensagem().getNome();
		// caminho opcional seguido de [resp]consCad-<numero>.xml
		if (filename.toLowerCase().matches("([a-zA-Z0-9 \\-_]*[\\\\\\/])*(resp)*[cC]ons[cC]ad-([0-9]*)\\.xml")) {
			return true;
		}
		return false;
	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		LOG.info("Gerando resposta para arquivo " + env.getMetaMensagem().getNome());

		if (env instanceof EEnvelopeConsCad) {
			// The same object is returned, so the caller gets the input message back with its
			// content and name overwritten.
			EEnvelopeConsCad envelope = (EEnvelopeConsCad) env;
			RetConsCadDocument retCons = envelope.getRetCons();
			envelope.setConteudo(XmlBeanUtil.xmlText(retCons));
			envelope.getMetaMensagem().setNome(RetornoUtil.getNomeArquivoRetorno(envelope));

			List<EMensagemCrua> retornoList = new ArrayList<EMensagemCrua>();
			retornoList.add(envelope);
			return retornoList;
		} else {
			EMetaMensagem meta = new EMetaMensagem();
			EMensagemCrua resposta = new EMensagemCrua();

			meta.setNome(RetornoUtil.getNomeArquivoRetorno(env));
			meta.setUnidade(env.getMetaMensagem().getUnidade());
			resposta.setMetaMensagem(meta);
			resposta.setConteudo(env.getConteudo());

			List<EMensagemCrua> retornoList = new ArrayList<EMensagemCrua>();
			retornoList.add(resposta);
			return retornoList;
		}

	}

}
