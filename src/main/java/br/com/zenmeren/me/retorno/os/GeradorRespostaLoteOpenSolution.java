/*
 * Builds the OpenSolution reply for a lot envelope from the state of its first electronic message.
 * gerarResposta reads the lot's processing return, falling back to its receipt return, and returns
 * an empty list when neither exists. For a processed lot, an authorized message yields its nfeProc
 * XML as .xml; otherwise a .err text gives the message's code and description. An unprocessed lot
 * gets a .err with the lot's own code. Output names follow the input name with its extension
 * replaced.
 */
package br.com.zenmeren.me.retorno.os;

import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.ENFeLoteNFePojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.os.ConversorLoteNfeTxtOpenSolutionAdapter;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe.NfeProcDocument;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.xmlbeans.XmlException;

public class GeradorRespostaLoteOpenSolution implements GeradorRespostas {

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// The cast relies on reconhece having accepted an EEnvelopeLote; other message types would
		// throw ClassCastException.
		ELotePojo lote = ((EEnvelopeLote) env).getLote();
		ENFe eme = (ENFe) lote.getPrimeiraME();
		ENFeLoteNFePojo lme = eme.getLoteMeVigente();
		// Somente a primeira ME do lote gera retorno
		List<EMensagemCrua> msgs = new ArrayList<EMensagemCrua>(1);

		// The processing return takes precedence when both returns exist.
		Mensagem cstat = ObjectUtils.defaultIfNull(
				lote.getRetornoProcLote(), lote.getRetornoRecebimento());
		// Alguns erros podem acontecer sem termos o retorno,
		// então nestes casos não geramos o retorno agora
		if (cstat == null) return msgs;

		if (cstat.isLoteProcessado()) {
			// Se o lote foi processado (ou seja, não apresentou nenhum erro
			// de validação de schema, de conteúdo, etc...)
			// analisaremos o CSTAT da ME para verificar se ela foi autorizada.

			Mensagem meCstat = lme.getRetornoProcessamentoSefaz();
			// A processed lot is expected to carry a SEFAZ result for the message; its absence is
			// treated as an unexpected state.
			if(meCstat == null) {
				throw new RuntimeException("Erro inesperado: lme sem retorno de processamento da " +
						"SEFAZ: " + lme.getMensagemEletronica().getChaveAcessoString());
			}

			if (meCstat.isAutorizacaoHomologada()) {
				msgs.add(gerarMsgAutorizacao(env, eme));
			} else {
				msgs.add(gerarMsgRejeicao(env, meCstat));
			}		
		} else {
			msgs.add(gerarMsgRejeicao(env, cstat));
		}

		return msgs;

	}

	protected EMensagemCrua gerarMsgAutorizacao(EMensagemCrua env, ENFe eme) {
		NfeProcDocument proc;
		try {
			proc = NLoteME.converterProc(eme);
		} catch (XmlException e) {
			// A conversion failure still yields a reply, as a .err file carrying the exception
			// message.
			return montarMsg(env, "Ocorreu um erro: " + e.getMessage(),
					".err");
		}

		return montarMsg(env, XmlBeanUtil.xmlText(proc), ".xml");
	}

	protected EMensagemCrua montarMsg(EMensagemCrua env, String conteudo,
			String ext) {
		EMensagemCrua msg = new EMensagemCrua();
		msg.setConteudo(conteudo);
		msg.setDirecao(EMensagemCrua.DIRECAO.SAIDA);
		msg.setMetaMensagem(montarMetaMensagem(env, ext));
		return msg;
	}

	protected EMetaMensagem montarMetaMensagem(EMensagemCrua env, String ext) {
		EMetaMensagem meta = new EMetaMensagem();
		String nomeSaida = env.getMetaMensagem().getNome();
		// E.g. lote1.txt with ".xml" becomes lote1.xml; a name without a dot makes substring
		// throw.
		nomeSaida = nomeSaida.substring(0, nomeSaida.lastIndexOf('.')) + ext;
		meta.setNome(nomeSaida);
		return meta;
	}

	private EMensagemCrua gerarMsgRejeicao(EMensagemCrua env, Mensagem cstat) {
		return montarMsg(
				env,
				String.format("NFE não autorizada pelo seguinte motivo: %s-%s",
						cstat.getCodigoString(), cstat.getDescricao()), ".err");
	}

	@Override
	public boolean reconhece(EMensagemCrua env) {
		// Only lot envelopes that the OpenSolution text converter recognizes are accepted; plain
		// raw messages go to GeradorRespostaCruaOpenSolution.
		if (env instanceof EEnvelopeLote
				&& ConversorLoteNfeTxtOpenSolutionAdapter.s_reconhece(env)) {
			return true;
		}
		return false;
	}

}
