/*
 * Builds the outgoing text responses for a received batch envelope: reconhece accepts only
 * EEnvelopeLote instances whose name matches RECONHECEDOR, and gerarResposta then walks each
 * electronic message in the batch, picks which SEFAZ return applies and formats one
 * semicolon-separated line per message. RespostaNDUtil wraps each line in an outgoing raw message
 * named after the input envelope. Messages whose status or return cannot be handled are logged and
 * get no line, so the result may be shorter than the batch or empty.
 */
package br.com.zenmeren.me.retorno.nd;

import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.Data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaND implements GeradorRespostas {
	private static final Logger LOG = Logger
			.getLogger(GeradorRespostaND.class);
	/**
	 * Accepts any directory prefix made of letters, digits, spaces, hyphens or underscores ending
	 * in a slash or backslash, then either a local batch name or an access-key based name, always
	 * ending in .txt.
	 */
	private static final ReconhecedorPadraoEntrada RECONHECEDOR = new ReconhecedorPadraoEntrada(
			"([a-zA-Z0-9 \\-_]*[\\\\\\/])*" +
			"(lotend-[0-9]{1,15}" +			// lote local
			"|([0-9]{9}_)?" +				// id opcional do xml enviado
			"[0-9]{20}" +					// chave de acesso (inicio)
			"55[0-9]{22}" +					// chave de acesso (modelo 55 e restante)
			"_[0-9]{8}" +					// data
			"_[0-9]{6}" +					// hora
			"_env" +						// tipo de envio
			"(i)?" +						// sufixo opcional
			")\\.txt");						// extensao
	
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		EEnvelopeLote eLote = (EEnvelopeLote) env;
		ELotePojo lote = eLote.getLote();
		List<? extends ELoteMensagemEletronicaPojo> list = lote
				.getListLoteMensagemEletronica();
		List<EMensagemCrua> msgs = new ArrayList<EMensagemCrua>(list.size());

		for (ELoteMensagemEletronicaPojo lme : list) {
			ELoteMensagemEletronicaPojo.STATUS_ME status = lme.getStatus();
			// Listed statuses fall through to building a response; unlisted ones reach default,
			// are only logged, and still get a response.
			switch (status) {
			case AUTORIZADA:
			case AUTORIZADA_FS:
			case AUTORIZADA_SUBS:
			case AUTORIZADA_EPC:
			case AUTORIZADA_OFF:
			case CANCELADA:
			case DENEGADA:
			case IMPRESSA:
			case REIMPRESSA:
			case IMPRESSA_FS:
			case IMPRESSA_EPC:
			case IMPRESSA_OFF:
			case FALHA_IMPRESSAO:
			case IMPRESSAO_SOLICITADA:
			case REJEITADA:
			case REJEITADA_FS:
			case REJEITADA_EPC:
			case REJEITADA_OFF:
			case REJEITADA_LIMITE_SEGURANCA:
			case REJEITADA_LIMITE_MAXIMO:
			case PROCESSAMENTO_INTERROMPIDO:
			case NAO_PROCESSADA:
				break;
			// These two statuses are logged and skipped with continue, so no line is produced for
			// them.
			case INUTILIZADA:
			case SUBSTITUIDA:
				// estes estados nao produzem resposta
				LOG.error(String.format("ME com estado inesperado '%s' %s. Vou tratar como denegada/rejeitada.",
						status.name(), lme.getMensagemEletronica().getChaveAcessoString()));
				tratarDenegadaRejeitada(lme);
				continue;
			default:
				LOG.info("Status nao previsto para adicionar informacoes do protocolo: " + status);
				break;
			}
			EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

			// The first matching source wins: the message's own SEFAZ return, the batch processing
			// return for interrupted processing, the receipt return if the batch was received or
			// permanently rejected, then the batch processing return if the batch was processed.
			final Mensagem cstat;
			if (lme.getRetornoProcessamentoSefaz() != null) {
				// primeiro de todos, se houver um retorno para este problema,
				// use-o
				cstat = lme.getRetornoProcessamentoSefaz();
			} else if (status.isProcessamentoInterrompido()) {
				// com esse status a informacao esta no lote
				cstat = lme.getLote().getRetornoProcLote();
			} else if (lme.getLote().getRetornoRecebimento() != null
					&& (lme.getLote().getRetornoRecebimento()
							.isLoteRecebido() || lme.getLote().getStatusLote()
							.isRejeicaoPermanenteEnvio())) {
				// se o lote tem um retorno onde houve um recebimento, use-o
				cstat = lme.getLote().getRetornoRecebimento();
			} else if (lme.getLote().getRetornoProcLote() != null
					&& lme.getLote().getRetornoProcLote().isLoteProcessado()) {
				// ou, se o lote tiver o retorno de processamento,
				cstat = lme.getLote().getRetornoProcLote();
			} else {
				// nao da pra descobrir, ou seja, situacao inesperada
				tratarSituacaoInesperada(lme,
						"Nao foi possivel determinar o retorno da SEFAZ");
				continue;
			}
			// Record layout: an empty first field, then environment, batch version, access key,
			// timestamp, protocol number, digest, status code, reason and the emission type
			// written twice, all separated by semicolons.
			StringBuilder sb = new StringBuilder(512);
			sb.append(';');
			sb.append(eme.getAmbiente().getValue()).append(';');
			sb.append(lote.getVersao()).append(';');
			sb.append(eme.getChaveAcessoString()).append(';');
			// Uses the batch processing time, falling back to its creation time when no processing
			// time is recorded.
			sb
					.append(Data.formatarDataXmlRetorno(lote
							.getDataHoraProcessamento() != null ? lote
							.getDataHoraProcessamento() : lote.getDataCriacao()))
					.append(';');
			// A missing protocol leaves an empty field, but the separator is still written, so
			// field positions stay fixed.
			if (lme.getNProtAutorizacao() != null) {
				sb.append(lme.getNProtAutorizacao());
			}
			sb.append(';');
			sb.append(eme.getDigestValue()).append(';');
			sb.append(cstat.getCodigoString()).append(';');
			// The message-specific reason text takes precedence over the generic description of
			// the chosen return.
			if (lme.getXMotivoRetornoSefaz() != null) {
				sb.append(lme.getXMotivoRetornoSefaz());
			} else {
				sb.append(cstat.getDescricao());
			}
			sb.append(';');
			sb.append(eme.getTipoEmissao().getValue()).append(';');
			sb.append(eme.getTipoEmissao().getValue());

			msgs.add(RespostaNDUtil.gerarMensagemCrua(env.getMetaMensagem()
					.getNome(), sb.toString(), new java.util.Date()));
		}
		return msgs;
	}

	private void tratarDenegadaRejeitada(ELoteMensagemEletronicaPojo lme) {
		LOG.error("ME denegada/rejeitada nao produzira resposta: "
				+ lme.getMensagemEletronica().getChaveAcessoString());
	}

	private void tratarSituacaoInesperada(ELoteMensagemEletronicaPojo lme,
			final String msg) {
		LOG.error("ME sofreu situacao inesperada e nao produzira resposta: "
				+ msg + " - "
				+ lme.getMensagemEletronica().getChaveAcessoString());
	}

	public boolean reconhece(EMensagemCrua env) {
		if (env instanceof EEnvelopeLote) {
			if (RECONHECEDOR.reconhece(env)) {
				return true;
			}
		}
		return false;
	}
}
