/*
 * Turns a situation-query reply into an outgoing text message. `gerarResposta` checks whether the
 * incoming message is an `EEnvelopeConsSitNFe`. If it is, `montarRetorno` renders its parsed reply
 * as pipe-delimited text, and the envelope is renamed and returned. If not, the content is copied
 * unchanged into a new message under the reply name. `reconhece` decides by file name alone.
 */
package br.com.zenmeren.me.retorno.txt.conssit;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeConsSitNFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.inf.portalfiscal.nfe4_00.TRetConsSitNFe;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRepostaConsSitTxtSp implements GeradorRespostas {
	private static final Logger LOG = Logger.getLogger(GeradorRepostaConsSitTxtSp.class);

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		LOG.info("Gerando resposta para arquivo " + env.getMetaMensagem().getNome());
		List<EMensagemCrua> retornoList = new ArrayList<>();
		// Only the envelope subtype carries a parsed `TRetConsSitNFe`; any other message has just
		// raw content, so it falls through to a plain copy.
		if (env instanceof EEnvelopeConsSitNFe) {
			EEnvelopeConsSitNFe envelope = (EEnvelopeConsSitNFe) env;
			TRetConsSitNFe retConsSit = envelope.getRetConsSit().getRetConsSitNFe();

			StringBuilder retornoTxt = montarRetorno(retConsSit);

			// Seta conteúdo alterado e nome válido para resposta.
			envelope.setConteudo(retornoTxt.toString());
			// The reply name is computed from the envelope after its content has been replaced, so
			// `RetornoUtil` sees the already rewritten text.
			envelope.getMetaMensagem().setNome(RetornoUtil.getNomeArquivoRetorno(envelope));

			// The envelope object itself is returned, so the caller's input is mutated rather than
			// duplicated.
			retornoList.add(envelope);
			return retornoList;
		} else {
			return getMensagensCruas(env, retornoList);
		}
	}

	/**
	 * Output has two lines: the header `RETCONSSITNFE|`, then an `A|` record with seven
	 * pipe-separated fields and no trailing pipe.
	 */
	private StringBuilder montarRetorno(TRetConsSitNFe retConsSit) {
		TIPO_AMBIENTE tipoAmbiente = TIPO_AMBIENTE.fromValue(retConsSit.getTpAmb().intValue());
		String versaoAplicativo = retConsSit.getVerAplic();
		String cStat = retConsSit.getCStat();
		String xMotivo = retConsSit.getXMotivo();
		String cUF = retConsSit.getCUF().toString();
		String dhRecbto = retConsSit.getDhRecbto();

		ChaveAcesso chaveAcesso = new ChaveAcesso(retConsSit.getChNFe());

		// For example: `A|<ambiente>|<verAplic>|<cStat>|<xMotivo>|<cUF>|<dhRecbto>|<chave>`.
		StringBuilder retTxt = new StringBuilder()
				.append("RETCONSSITNFE|")
				.append("\n")
				.append("A|")
				.append(tipoAmbiente.getValue())
				.append("|")
				.append(versaoAplicativo)
				.append("|")
				.append(cStat)
				.append("|")
				.append(xMotivo)
				.append("|")
				.append(cUF)
				.append("|")
				.append(dhRecbto)
				.append("|")
				.append(chaveAcesso);
		return retTxt;
	}

	/**
	 * The new message keeps only the source's unit; the name comes from `RetornoUtil`.
	 */
	private static List<EMensagemCrua> getMensagensCruas(EMensagemCrua env, List<EMensagemCrua> retornoList) {
		EMetaMensagem meta = new EMetaMensagem();
		EMensagemCrua resposta = new EMensagemCrua();
		meta.setNome(RetornoUtil.getNomeArquivoRetorno(env));
		meta.setUnidade(env.getMetaMensagem().getUnidade());
		resposta.setMetaMensagem(meta);
		resposta.setConteudo(env.getConteudo());
		retornoList.add(resposta);
		return retornoList;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		String filename = msg.getMetaMensagem().getNome();
		// The name is lowercased first, so the mixed-case character classes add nothing. It
		// accepts an optional directory prefix, any number of `resp` prefixes, and 1 to 15 digits
		// before `.txt`, e.g. `saida/respconssitnfe-42.txt`.
		return filename.toLowerCase().matches("([a-zA-Z0-9 \\-_]*[\\\\\\/])*(resp)*[cC]ons[sS]it[nN][fF]e-([0-9]{1,15})\\.txt");
	}

}
