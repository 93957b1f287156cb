/*
 * Builds the one-line, semicolon-separated reply to a cancellation envelope. gerarResposta looks
 * up the electronic message by access key and environment through the shared NLoteME instance.
 * When the message is found, the fields come from the current lot's cancellation return. Otherwise
 * getConteudoRespostaNaoPresenteBase builds them from the cancellation's own return data. Either
 * way the result is a one-element list that RespostaNDUtil builds under the incoming message name.
 */
package br.com.zenmeren.me.retorno.nd;

import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.nd.ConversorCancNfeTxtNdd;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaCancND implements GeradorRespostas {

	private static final NLoteME nlote = NLoteME.getInstance();

	private static Logger log = Logger.getLogger(GeradorRespostaCancND.class);

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// The cast relies on reconhece having accepted this message; any other envelope type
		// throws ClassCastException.
		ECancelamento ecanc = ((EEnvelopeCancelamento) env).getECanc();
		List<EMensagemCrua> lista = new ArrayList<EMensagemCrua>(1);
		EMensagemEletronicaPojo eme; 
		try {
			eme = nlote.consultarME(ecanc.getChaveAcesso(), ecanc.getTpAmb());
		} catch (NaoEncontradoException e) {
			// Only a missing record falls back to the data carried in the envelope; the reply is
			// still produced instead of failing.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {}
			log.debug("Erro inesperado. " +
					"ME cancelada nao foi encontrada no bd:");
			log.debug("Gerando retorno com os dados da Mensagem Crua");
			String retorno = getConteudoRespostaNaoPresenteBase(ecanc, env);
			lista.add(RespostaNDUtil.gerarMensagemCrua(env.getMetaMensagem().getNome(), retorno, new Date()));
			return lista;
		}
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();

		/* Monta o conteudo da resposta */
		StringBuilder sb = new StringBuilder(255);
		Mensagem ret = lme.getRetornoCancelamento();
		// Field order is ID plus the database id, status code, description, unmasked key,
		// cancellation date (now when absent) and protocol (empty when absent).
		sb.append("ID" + eme.getId()).append(";").append(ret.getCodigoString()).append(";").append(ret.getDescricao()).append(";")
				.append(ecanc.getChaveAcesso().getNoMask()).append(";")
					.append(Data.formatarDataXmlRetorno(
							(lme.getDataCancelamento() != null)? lme.getDataCancelamento() : new Date()))
							.append(";")
				.append((lme.getNProtCancelamento() != null)? lme.getNProtCancelamento() : "");

		lista.add(RespostaNDUtil.gerarMensagemCrua(env.getMetaMensagem().getNome(),
				sb.toString(), new Date()));
		return lista;
	}
	
	private String getConteudoRespostaNaoPresenteBase(ECancelamento ecanc,
			EMensagemCrua msgCrua) {
		StringBuilder sb = new StringBuilder(255);
		Mensagem ret = ecanc.getERetCanc().getCStat();
		// Same six-field layout as the database path, but the ID uses the envelope's protocol
		// number, and status, date and protocol come from its cancellation return.
		sb.append("ID" + ecanc.getNProt()).append(";")
			.append(ret.getCodigoString()).append(";")
			.append(ret.getDescricao()).append(";")
				.append(ecanc.getChaveAcesso().getNoMask()).append(";")
					.append(Data.formatarDataXmlRetorno(
							(ecanc.getERetCanc().getDhCancelamento() != null 
									? ecanc.getERetCanc().getDhCancelamento() 
									: new Date())))
									.append(";")
									.append((ecanc.getERetCanc().getNProt() != null)? ecanc.getERetCanc().getNProt() : "");
		
		return sb.toString();
	}
	
	/**
	 * Both checks must pass; the type check is what keeps the cast in gerarResposta from failing.
	 */
	public boolean reconhece(EMensagemCrua env) {
		if (env instanceof EEnvelopeCancelamento) {
			if (ConversorCancNfeTxtNdd.s_reconhece(env)) {
				return true;
			}
		}
		return false;
	}

}
