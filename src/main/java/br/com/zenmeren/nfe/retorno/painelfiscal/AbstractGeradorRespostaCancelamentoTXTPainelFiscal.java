/*
 * Builds the pipe-delimited text reply sent back to the Painel Fiscal for a cancellation request,
 * wrapped as a single EMensagemCrua tagged with OPERACAO.CANCELAMENTO. gerarResposta picks one of
 * two paths. A cancellation envelope gives a 001 line built from the access key and the SEFAZ
 * status, plus a 002 line when a protocol and cancellation date exist. Any other message is
 * treated as a rejected input: its ValidacaoException supplies the status and text, and the
 * document number and series are parsed from the file name. Subclasses supply only getModelo,
 * which selects how statuses are mapped.
 */
package br.com.zenmeren.nfe.retorno.painelfiscal;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ERetCanc;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.negocio.NLoteME;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.util.UtilitariosIntegracaoPainelFiscal;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.exception.NaoEncontradoException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe generica para geração da mensagem de retorno para a integração com o
 * Painel Fiscal, para cancelamentos de NF-e e CT-e. 
 */
public abstract class AbstractGeradorRespostaCancelamentoTXTPainelFiscal implements GeradorRespostas {

	/**
	 * Six fields in order: emitter CNPJ, reference id, document number, series, Painel Fiscal
	 * status and message text.
	 */
	protected final String PATTERN_GRUPO001 = "001|%s|%s|%s|%s|%s|%s";
	/**
	 * The leading newline makes this the second line of the same reply, holding environment,
	 * protocol number and cancellation date.
	 */
	protected final String PATTERN_GRUPO002 = "\n002|%s|%s|%s";

	private static final Logger log = Logger.getLogger(AbstractGeradorRespostaCancelamentoTXTPainelFiscal.class);

	private final UtilitariosIntegracaoPainelFiscal utilsPainelFiscal = UtilitariosIntegracaoPainelFiscal.getInstance();

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua msg) {
		// Only an EEnvelopeCancelamento carries parsed cancellation data; everything else takes
		// the raw-message path.
		if (msg instanceof EEnvelopeCancelamento) {
			EEnvelopeCancelamento env = (EEnvelopeCancelamento) msg;
			return gerarRespostaEnvelope(env);
		} else {
			return gerarRespostaMensagemCrua(msg);
		}
	}

	private List<EMensagemCrua> gerarRespostaMensagemCrua(EMensagemCrua msg) {
		StringBuilder sb = new StringBuilder();

		String nomeArquivo = msg.getMetaMensagem().getNome();
		// A message reaching this path must carry a ValidacaoException, because its Mensagem is
		// read directly for the status and text.
		ValidacaoException ve = msg.getException();
		Mensagem ret = ve.getMensagem();

		// No emitter CNPJ is taken from the raw content here, so the first field is left empty,
		// giving "001||...".
		String grupo001CNPJ_EMITENTE = "";
		String grupo001NRREFSIS = utilsPainelFiscal.getIdLoteMensagemCrua(msg.getConteudo(),
				2);
		String grupo001NR_DOCUMENTO = utilsPainelFiscal.getDocNumberFromFileName(nomeArquivo);
		String grupo001NR_SERIE = utilsPainelFiscal.getSerieFromFileName(nomeArquivo);
		Integer grupo001STATUS = utilsPainelFiscal.getStatusPainelFiscal(ret,
				getModelo());
		// Produces "description: detail", joining the status description with the exception's
		// localized text.
		String grupo001MSG = ret.getDescricao() + ": " + ve.getLocalizedMessage();

		sb.append(String.format(PATTERN_GRUPO001, grupo001CNPJ_EMITENTE, grupo001NRREFSIS, grupo001NR_DOCUMENTO,
				grupo001NR_SERIE, grupo001STATUS, grupo001MSG));
		List<EMensagemCrua> lista = new ArrayList<>();
		lista.add(utilsPainelFiscal.gerarMensagemCruaRetorno(nomeArquivo, sb.toString(),
				OPERACAO.CANCELAMENTO));
		return lista;
	}

	private List<EMensagemCrua> gerarRespostaEnvelope(EEnvelopeCancelamento env) {
		StringBuilder sb = new StringBuilder();

		ECancelamento eCanc = env.getECanc();
		ERetCanc eret = eCanc.getERetCanc();
		Mensagem ret = eret.getCStat();
		ChaveAcesso ch = eCanc.getChaveAcesso();
		NLoteME nLote = NLoteME.getInstance();
		EMensagemEletronicaPojo eme = null;

		// If no stored message exists for this key and environment, the miss is only logged and
		// eme stays null when it is passed on below.
		try {
			eme = nLote.consultarME(ch, env.getECanc().getTpAmb());
		} catch (NaoEncontradoException e) {
			log.trace(e);
			log.debug("Não encontrado mensagem no banco. " + e.getMessage());
		}

		// The emitter CNPJ is written without its mask, digits only.
		String grupo001CNPJ_EMITENTE = ch.getCnpjEmitente().getNoMask();
		String grupo001NRREFSIS = utilsPainelFiscal.getIdLoteConteudoCustomizadoBanco(eme);
		Long grupo001NR_DOCUMENTO = ch.getNumrDocFiscal();
		Integer grupo001NR_SERIE = ch.getSerie();
		Integer grupo001STATUS = utilsPainelFiscal.getStatusPainelFiscal(ret,
				getModelo());
		String grupo001MSG = ret.getDescricao();

		sb.append(String.format(PATTERN_GRUPO001, grupo001CNPJ_EMITENTE, grupo001NRREFSIS, grupo001NR_DOCUMENTO,
				grupo001NR_SERIE, grupo001STATUS, grupo001MSG));

		// caso tenha sucesso no cancelamento, imprime os dados de finalizacao
		// do processo.
		String grupo002AMBIENTE = (eCanc.getTpAmb() == TIPO_AMBIENTE.PRODUCAO ? "0" : "1");
		// The protocol may be null, for instance when the cancellation was rejected.
		Long grupo002NUMERO_PROTOCOLO = eret.getNProt();
		// Formats the cancellation timestamp as 14 digits, year through seconds, with no
		// separators.
		String grupo002DATACANCELAMENTO = Data.formatar(eret.getDhCancelamento(), "yyyyMMddHHmmss");

		// The 002 line is appended only when a protocol number and a formatted date are both
		// present; otherwise the reply is the 001 line alone.
		if (StringUtils.isNotBlank(grupo002AMBIENTE) && grupo002NUMERO_PROTOCOLO != null
				&& StringUtils.isNotBlank(grupo002DATACANCELAMENTO)) {
			sb.append(String.format(PATTERN_GRUPO002, grupo002AMBIENTE, grupo002NUMERO_PROTOCOLO,
					grupo002DATACANCELAMENTO));
		}

		List<EMensagemCrua> lista = new ArrayList<>();
		// The reply takes the incoming file's name, so the answer can be matched to its request.
		lista.add(utilsPainelFiscal.gerarMensagemCruaRetorno(env.getMetaMensagem().getNome(),
				sb.toString(), OPERACAO.CANCELAMENTO));
		return lista;
	}

	/**
	 * Chooses which model's status table getStatusPainelFiscal applies.
	 */
	protected abstract MODELO_ME getModelo();

}
