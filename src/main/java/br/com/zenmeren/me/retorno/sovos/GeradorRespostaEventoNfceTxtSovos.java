/*
 * Builds Sovos txt replies for NFC-e events by extending the SEFAZ NF-e event generator and
 * overriding only recognition and its two reply builders. For a raw message, the status comes from
 * the exception attached to it and the key from the fifth field of the split txt content. For a
 * parsed event envelope, the event's own status and access key are used. Both builders take the
 * session from the last dash-separated part of the message name, with ".txt" removed.
 */
package br.com.zenmeren.me.retorno.sovos;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.sovos.ReconhecedorTxtSovos;
import br.com.zenmeren.me.recepcao.sovos.SovosUtil;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaEventoNFeSefaz;
import br.com.zenmeren.mensagem.Mensagem;

import java.util.List;

/**
 * Esta classe é responsável por gerar a resposta de eventos de nfce em txt da sovos.
 */
public class GeradorRespostaEventoNfceTxtSovos extends GeradorRespostaEventoNFeSefaz {

	/**
	 * Injected recognizer that replaces the parent's recognition; the public constructor uses the
	 * Sovos NFC-e event recognizer.
	 */
	private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;

	public GeradorRespostaEventoNfceTxtSovos() {
		this(ReconhecedorTxtSovos.reconhecedorEventoNfceTxtSovos());
	}

	protected GeradorRespostaEventoNfceTxtSovos(ReconhecedorMensagemCrua reconhecedorMensagemCrua) {
		this.reconhecedorMensagemCrua = reconhecedorMensagemCrua;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedorMensagemCrua.reconhece(msg);
	}

	@Override
	protected List<EMensagemCrua> gerarRespostaCrua(EMensagemCrua msg) {
		// SovosUtil derives the failure status from the message's exception, which drives the
		// reply code.
		Mensagem mensagem = SovosUtil.getMensagemFalha(msg.getException());

		String conteudo = msg.getConteudo();
		// The reply reads the key from campos[4], so the content must split into at least five
		// fields.
		String[] campos = SovosUtil.splitEventoTxtSovos(conteudo);

		// The session comes from the incoming message name, e.g. "evt-nfce-0007.txt" gives "0007".
		String[] split = msg.getMetaMensagem().getNome().split("-");
		String sessao = split[split.length - 1];
		sessao = sessao.replace(".txt", "");

		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(msg), SovosUtil.montarMensagemRetornoEventoSovos(sessao, mensagem, campos[4]));
	}

	@Override
	protected List<EMensagemCrua> gerarRespostaEnvelopeEvento(EEnvelopeEventoDFe env) {
		// A parsed event carries its own status Mensagem, so no exception lookup is needed here.
		Mensagem mensagem = env.getEvento().getCStat();

		String[] split = env.getMetaMensagem().getNome().split("-");
		String sessao = split[split.length - 1];
		sessao = sessao.replace(".txt", "");

		String retorno = SovosUtil.montarMensagemRetornoEventoSovos(sessao, mensagem, env.getEvento().getChaveAcessoString());
		return RetornoUtil.gerarListMensagemCrua(getNomeArquivoRetorno(env), retorno);
	}

}
