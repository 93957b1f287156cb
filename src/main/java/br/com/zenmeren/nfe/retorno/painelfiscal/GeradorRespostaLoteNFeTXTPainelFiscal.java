/*
 * Builds the Painel Fiscal text reply for an NF-e authorization batch, returned as a single
 * EMensagemCrua tagged with OPERACAO.ENVIO. Recognition is delegated to the NF-e send converter. A
 * parsed EEnvelopeLote is answered from its first electronic message and that message's current
 * batch link, with a 002 line when the access key, authorization protocol and processing date are
 * all present. Any other message is answered from its ValidacaoException, with the environment
 * taken from configuration and the CNPJ and batch id read from the raw content.
 */
package br.com.zenmeren.nfe.retorno.painelfiscal;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.util.UtilitariosIntegracaoPainelFiscal;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.envio.painelfiscal.ConversorEnvioNFeTXTPainelFiscal;
import br.com.zenmeren.util.Data;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Gerador de retorno no formato do Painel Fiscal, para o processamento de NFe.
 */
public class GeradorRespostaLoteNFeTXTPainelFiscal
		implements GeradorRespostas {

	/**
	 * Five fields in order: environment, emitter CNPJ, reference id, Painel Fiscal status and
	 * message.
	 */
	private final String PATTERN_GRUPO001 = "001|%s|%s|%s|%s|%s";
	/**
	 * This reply separates its lines with CRLF, whereas the cancellation and invalidation replies
	 * use a bare newline.
	 */
	private final String PATTERN_GRUPO002 = "\r\n002|%s|%s|%s";
	private final UtilitariosIntegracaoPainelFiscal utilsPainelFiscal = 
			UtilitariosIntegracaoPainelFiscal.getInstance();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean reconhece(EMensagemCrua msg) {
		/*
		 * já reconhece com base no conversor de envio
		 */
		return ConversorEnvioNFeTXTPainelFiscal.getInstance(null).reconhece(msg);
	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
		// Only a parsed batch envelope has SEFAZ results; other messages are answered as rejected
		// input.
		if (msg instanceof EEnvelopeLote) {
			EEnvelopeLote env = (EEnvelopeLote) msg;
			return gerarRespostaEnvelope(env);
		} else {
			return gerarRespostaMensagemCrua(msg);
		}
	}

	private List<EMensagemCrua> gerarRespostaMensagemCrua(EMensagemCrua msg) {
		StringBuilder sb = new StringBuilder();

		String nomeArquivo = msg.getMetaMensagem().getNome();
		ValidacaoException ve = msg.getException();
		Mensagem ret = ve.getMensagem();

		// With no parsed envelope, the environment comes from the utility's configured value
		// rather than from the message.
		String grupo001AMBIENTE = utilsPainelFiscal.getTpAmbToRetorno();
		String grupo001CNPJ_EMITENTE = 
				utilsPainelFiscal.getCNPJEmitenteFromContent(msg.getConteudo());
		// The batch id parsed from the raw content becomes the reference field.
		String grupo001NRREFSIS = utilsPainelFiscal.getIDLote(msg.getConteudo())
				.toString();
		Integer grupo001STATUS = utilsPainelFiscal.getStatusPainelFiscal(ret,
				MODELO_ME.NFE);
		// Message is "description: detail", built from the validation status and the exception
		// text.
		String grupo001MSG = ret.getDescricao() + ": " + ve.getLocalizedMessage();

		sb.append(String.format(PATTERN_GRUPO001, grupo001AMBIENTE,
				grupo001CNPJ_EMITENTE, grupo001NRREFSIS, grupo001STATUS,
				grupo001MSG));
		List<EMensagemCrua> lista = new ArrayList<>();
		lista.add(utilsPainelFiscal.gerarMensagemCruaRetorno(nomeArquivo,
				sb.toString(), OPERACAO.ENVIO));
		return lista;
	}

	private List<EMensagemCrua> gerarRespostaEnvelope(EEnvelopeLote env) {
		StringBuilder sb = new StringBuilder();

		ELotePojo eLotePojo = env.getLote();
		// Only the first electronic message of the batch feeds the reply, so a single 001 line and
		// at most one 002 line are produced.
		EMensagemEletronicaPojo eme = eLotePojo.getPrimeiraME();
		// The current batch link holds the SEFAZ processing result and the authorization protocol.
		ELoteMensagemEletronicaPojo eLote = eme.getLoteMeVigente();

		Mensagem ret = eLote.getRetornoProcessamentoSefaz();

		// Environment is encoded as "0" for production and "1" otherwise.
		String grupo001AMBIENTE = (eme.getAmbiente()
				== TIPO_AMBIENTE.PRODUCAO ? "0" : "1");
		String grupo001CNPJ_EMITENTE = eme.getCnpjEmitString();
		String grupo001NRREFSIS = utilsPainelFiscal.
				getIdLoteConteudoCustomizadoBanco(eme);
		Integer grupo001STATUS = utilsPainelFiscal.getStatusPainelFiscal(ret,
				MODELO_ME.NFE);
		String grupo001MSG = ret.getDescricao();

		sb.append(String.format(PATTERN_GRUPO001, grupo001AMBIENTE,
				grupo001CNPJ_EMITENTE, grupo001NRREFSIS, grupo001STATUS,
				grupo001MSG));

		// caso tenha sucesso na autorização,
		// imprime os dados de finalização do processo.
		String grupo002CHAVEACESSO = eme.getChaveAcessoString();
		// The authorization protocol is null unless SEFAZ authorized the document, which keeps the
		// 002 line out of rejections.
		Long grupo002NUMERO_PROTOCOLO = eLote.getNProtAutorizacao();
		// The batch processing timestamp is formatted as 14 digits, year through seconds.
		String grupo002DATAAUTORIZACAO = Data.formatar(
				eLotePojo.getDataHoraProcessamento(), "yyyyMMddHHmmss");

		// All three values must be present; for a rejected batch the reply is the 001 line alone.
		if (StringUtils.isNotBlank(grupo002CHAVEACESSO) && grupo002NUMERO_PROTOCOLO
						!= null && StringUtils.isNotBlank(grupo002DATAAUTORIZACAO)) {
			sb.append(String.format(PATTERN_GRUPO002, grupo002CHAVEACESSO,
					grupo002NUMERO_PROTOCOLO, grupo002DATAAUTORIZACAO));
		}

		List<EMensagemCrua> lista = new ArrayList<>();
		// The reply is named after the incoming file so it can be matched to the request.
		lista.add(utilsPainelFiscal.gerarMensagemCruaRetorno(env.getMetaMensagem().getNome(),
				 sb.toString(), OPERACAO.ENVIO));
		return lista;
	}

}
