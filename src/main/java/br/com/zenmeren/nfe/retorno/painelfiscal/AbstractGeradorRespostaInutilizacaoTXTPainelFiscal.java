/*
 * Builds the pipe-delimited Painel Fiscal reply for a number-range invalidation request, returned
 * as a single EMensagemCrua tagged with OPERACAO.INUTILIZACAO. An EEnvelopeInutilizacao provides
 * the CNPJ, year, series and range straight from the entity, and adds a 002 line when a protocol
 * and receipt date are present. Any other message is answered from its ValidacaoException, with
 * the CNPJ read from the raw content and the series and number taken from the file name.
 * Subclasses provide getModelo for status mapping.
 */
package br.com.zenmeren.nfe.retorno.painelfiscal;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.util.UtilitariosIntegracaoPainelFiscal;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.Data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe generica para geração da mensagem de retorno para a integração com o
 * Painel Fiscal, para inutilizações.
 */
public abstract class AbstractGeradorRespostaInutilizacaoTXTPainelFiscal
		implements GeradorRespostas {

	/**
	 * Seven fields in order: emitter CNPJ, year, series, first number, last number, Painel Fiscal
	 * status and message.
	 */
	private final String PATTERN_GRUPO001 = "001|%s|%s|%s|%s|%s|%s|%s";
	/**
	 * The leading newline puts environment, protocol and invalidation date on a second line of the
	 * same reply.
	 */
	private final String PATTERN_GRUPO002 = "\n002|%s|%s|%s";
	private final UtilitariosIntegracaoPainelFiscal utilsPainelFiscal =
			UtilitariosIntegracaoPainelFiscal.getInstance();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
		// Only the envelope type carries a parsed invalidation; other messages are answered as
		// rejected raw input.
		if (msg instanceof EEnvelopeInutilizacao) {
			EEnvelopeInutilizacao env = (EEnvelopeInutilizacao) msg;
			return gerarRespostaEnvelope(env);
		} else {
			return gerarRespostaMensagemCrua(msg);
		}
	}

	private List<EMensagemCrua> gerarRespostaMensagemCrua(EMensagemCrua msg) {
		StringBuilder sb = new StringBuilder();

		String nomeArquivo = msg.getMetaMensagem().getNome();
		// The exception must be present, since its Mensagem is read directly for the status and
		// description.
		ValidacaoException ve = msg.getException();
		Mensagem ret = ve.getMensagem();

		String grupo001CNPJ_EMITENTE = utilsPainelFiscal.getCNPJEmitenteFromContent(
				msg.getConteudo());
		// The year comes from the current clock as two digits, not from the request, because the
		// raw content is not parsed for it.
		String grupo001ANO = Data.formatar(new Date(), "yy");
		String grupo001NRSERIE = utilsPainelFiscal.getSerieFromFileName(
				nomeArquivo);

		// The file name yields a single number, which fills both the first and the last position,
		// so the range is one document wide, e.g. 57 to 57.
		String numeroDocumento
				= utilsPainelFiscal.getDocNumberFromFileName(nomeArquivo);
		String grupo001NRINICIAL = numeroDocumento;
		String grupo001NRFINAL = numeroDocumento;
		Integer grupo001STATUS = utilsPainelFiscal.getStatusPainelFiscal(ret,
				getModelo());
		// Message is "description: detail", joining the status description with the exception
		// text.
		String grupo001MSG = ret.getDescricao() + ": " + ve.getLocalizedMessage();

		sb.append(String.format(PATTERN_GRUPO001, grupo001CNPJ_EMITENTE,
				grupo001ANO, grupo001NRSERIE, grupo001NRINICIAL, grupo001NRFINAL,
				grupo001STATUS, grupo001MSG));
		List<EMensagemCrua> lista = new ArrayList<>();
		lista.add(utilsPainelFiscal.gerarMensagemCruaRetorno(nomeArquivo,
				 sb.toString(), OPERACAO.INUTILIZACAO));
		return lista;
	}

	private List<EMensagemCrua> gerarRespostaEnvelope(EEnvelopeInutilizacao env) {
		StringBuilder sb = new StringBuilder();

		EInutilizacao eInut = env.getEInut();
		Mensagem ret = eInut.getCStat();

		String grupo001CNPJ_EMITENTE = eInut.getCnpjEmitString();
		String grupo001ANO = eInut.getAnoString();
		Integer grupo001NRSERIE = eInut.getSerie();
		// The first and last numbers of the invalidated range are copied as the entity holds them.
		Integer grupo001NRINICIAL = eInut.getNIni();
		Integer grupo001NRFINAL = eInut.getNFim();
		Integer grupo001STATUS = utilsPainelFiscal.getStatusPainelFiscal(ret,
				getModelo());
		String grupo001MSG = ret.getDescricao();

		sb.append(String.format(PATTERN_GRUPO001, grupo001CNPJ_EMITENTE,
				grupo001ANO, grupo001NRSERIE, grupo001NRINICIAL, grupo001NRFINAL,
				grupo001STATUS, grupo001MSG));

		//caso tenha sucesso na inutilizacao, imprime os dados de finalizacao do processo.
		String grupo002AMBIENTE = (eInut.getTpAmb() == TIPO_AMBIENTE.PRODUCAO ? "0" : "1");
		// Environment is "0" for production and "1" for anything else; the protocol may be null
		// when the request was not accepted.
		Long grupo002NUMERO_PROTOCOLO = eInut.getNProt();
		// Uses the receipt timestamp, formatted as 14 digits from year to seconds.
		String grupo002DATAINUTILIZACAO = Data.formatar(
				eInut.getDhRecebimento(), "yyyyMMddHHmmss");

		// The 002 line is added only when a protocol and a formatted date exist; otherwise the
		// reply holds just the 001 line.
		if (StringUtils.isNotBlank(grupo002AMBIENTE) && grupo002NUMERO_PROTOCOLO != null
				&& StringUtils.isNotBlank(grupo002DATAINUTILIZACAO)) {
			sb.append(String.format(PATTERN_GRUPO002, grupo002AMBIENTE,
					grupo002NUMERO_PROTOCOLO, grupo002DATAINUTILIZACAO));
		}

		List<EMensagemCrua> lista = new ArrayList<>();
		// Replies under the incoming file's name so that request and answer can be paired.
		lista.add(utilsPainelFiscal.gerarMensagemCruaRetorno(
				env.getMetaMensagem().getNome(), sb.toString(), OPERACAO.INUTILIZACAO));
		return lista;
	}

	protected abstract MODELO_ME getModelo();

}
