/*
 * Builds the outgoing reply for an inutilização (number-range voiding) envelope as one
 * semicolon-separated line. reconhece accepts a message only when it is an inutilização envelope
 * and the UOL Diveo inutilização converter also recognizes it. gerarResposta relies on that check
 * having passed, and names the reply through RetornoUtil.
 */
package br.com.zenmeren.me.retorno.uol;

import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMetaMensagem;
import br.com.zenmeren.me.recepcao.uol.ConversorInutNFeUOLDiveo;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.util.Data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GeradorRespostaInutUOLDiveo implements GeradorRespostas {

	private static final String REPROVADO = "R";
	private static final String APROVADO = "A";

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		if ((msg instanceof EEnvelopeInutilizacao)
				&& ConversorInutNFeUOLDiveo.getInstance(null).reconhece(msg)) {
			return true;
		}
		return false;
	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		// The cast is unchecked, so a message that reconhece would reject throws
		// ClassCastException here.
		EEnvelopeInutilizacao envelope = (EEnvelopeInutilizacao) env;
		EInutilizacao inut = envelope.getEInut();
		StringBuilder resposta = new StringBuilder();
		// The fields are: first number, series, state, blank reason, status code, A/R flag, three
		// blanks, protocol, last number, justification and receipt date. A null protocol or blank
		// justification becomes an empty field. The flag is "A" only when the status marks the
		// inutilização as homologated.
		resposta.append(inut.getNIni()).append(";")
				.append(inut.getSerie()).append(";")
				.append(inut.getUfSigla()).append(";")
				.append(";") //motivo
				.append(inut.getCStatString()).append(";")
				.append(inut.getCStat().isInutilizacaoHomologada()? APROVADO:REPROVADO).append(";") //TODO: verificar um meio de setar na entidade
				.append(";") //qmsg
				.append(";") //qmsgInut
				.append(";") //idDenegada
				.append(inut.getNProt() != null ? inut.getNProt() : "")
				.append(";")
				.append(inut.getNFim()).append(";")
				.append(StringUtils.isNotBlank(inut.getJustificativa()) ? inut.getJustificativa() : "")
				.append(";")
				.append(Data.formatar(inut.getDhRecebimento(),"yyyy-MM-dd")).append(";");
		
		EMensagemCrua msg = new EMensagemCrua();
		EMetaMensagem meta = new EMetaMensagem();
		meta.setNome(RetornoUtil.getNomeArquivoRetorno(envelope));
		msg.setMetaMensagem(meta);
		// The reply is marked as outgoing before its content is set.
		msg.setDirecao(EMensagemCrua.DIRECAO.SAIDA);
		msg.setConteudo(resposta.toString());
		
		List<EMensagemCrua> msgCruaList = new ArrayList<>();
		msgCruaList.add(msg);
		return msgCruaList;
	}
}
