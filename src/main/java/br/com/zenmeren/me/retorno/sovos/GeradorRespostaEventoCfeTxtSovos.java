/*
 * Turns a CF-e cancellation event message into one txt reply in the Sovos layout. gerarResposta
 * takes the session from the last dash-separated part of the return file name. If a validation
 * exception is already attached to the message, it replies with that error. Otherwise it unbinds
 * the SAT return envelope and builds the reply from the SAT code, the SAT message, the
 * cancellation key and, only for codes ending in 7000, the QR code of the print envelope. Failures
 * while unbinding or building become an error reply instead of propagating to the caller.
 */
package br.com.zenmeren.me.retorno.sovos;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeCancDocumentTransformer;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeRetornoSatXmlBind;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.recepcao.sovos.ReconhecedorTxtSovos;
import br.com.zenmeren.me.recepcao.sovos.SovosUtil;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.sat.CFeCancDocument;
import br.com.zenmeren.util.exception.BindingException;

import java.util.List;

import org.apache.xmlbeans.XmlException;

/**
 * Responsável por gerar a resposta de um arquivo de evento de CF-e no layout txt da sovos.
 */
public class GeradorRespostaEventoCfeTxtSovos implements GeradorRespostas {

	/**
	 * Decides which raw messages this generator handles; reconhece only delegates to it, and the
	 * public constructor fills it with the Sovos CF-e event recognizer.
	 */
	private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;

	public GeradorRespostaEventoCfeTxtSovos() {
		this(ReconhecedorTxtSovos.reconhecedorEventoCfeTxtSovos());
	}

	/**
	 * Lets subclasses supply a different recognizer while keeping the same reply logic.
	 */
	protected GeradorRespostaEventoCfeTxtSovos(ReconhecedorMensagemCrua reconhecedorMensagemCrua) {
		this.reconhecedorMensagemCrua = reconhecedorMensagemCrua;
	}

	@Override
	public boolean reconhece(EMensagemCrua msg) {
		return reconhecedorMensagemCrua.reconhece(msg);
	}

	@Override
	public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
		String nomeArquivoRetorno = RetornoUtil.getNomeArquivoRetorno(env);

		// The session is the text after the last dash, without ".txt": for "ret-loja-0042.txt" the
		// split ends in "0042.txt", giving "0042"; a name with no dash yields the whole name minus
		// ".txt".
		String[] split = nomeArquivoRetorno.split("-");
		String sessao = split[split.length - 1].replace(".txt", "");

		// An exception recorded during reception skips parsing entirely, because the content may
		// not be a valid SAT envelope.
		ValidacaoException exception = env.getException();
		if (exception != null) {
			return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, construirRespostaException(sessao, exception));
		}

		try {
			EEnvelopeRetornoSAT retornoSat = EnvelopeRetornoSatXmlBind.unbind(env.getConteudo());
			String resposta = gerarRespostaCrua(sessao, retornoSat);
			return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, resposta);
		} catch (Exception e) {
			return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, construirRespostaException(sessao, e));
		}
	}

	/**
	 * Keeps the status code of a ValidacaoException's Mensagem, or uses the uncatalogued-error
	 * rejection for other exceptions; the reply text is always exception.getMessage(), and key and
	 * QR code are passed as null.
	 */
	private String construirRespostaException(String sessao, Exception exception) {
		Mensagem mensagem = null;
		if (exception instanceof ValidacaoException) {
			mensagem = ((ValidacaoException) exception).getMensagem();
		} else {
			mensagem = MensagemBuilder.mensagemRejeicaoErroNaoCatalogado();
		}
		return SovosUtil.montarMensagemRetornoEventoCFeSovos(sessao,
				MensagemBuilder.mensagem(mensagem.getCStat(), exception.getMessage(), MODELO_ME.SAT_CFE), null, null);
	}

	private String gerarRespostaCrua(String sessao, EEnvelopeRetornoSAT retornoSat) throws XmlException, BindingException {
		// The content is parsed as a cancellation document before the code is checked, so a parse
		// failure sends every code to the error reply.
		CFeCancDocument document = CFeCancDocumentTransformer.getInstance().asDocument(retornoSat.getConteudoSAT());
		// Only codes ending in "7000" unbind the print envelope and add its QR code; any other
		// code is replied with the cancellation key and a null QR code.
		if (retornoSat.getCodSAT().endsWith("7000")) {
			EEnvelopeImpressao impressao = EnvelopeImpressaoXmlBind.unbind(retornoSat.getImpressao());
			return SovosUtil.montarMensagemRetornoEventoCFeSovos(sessao,
					MensagemBuilder.mensagem(retornoSat.getCodSAT(), retornoSat.getMsgSAT(), MODELO_ME.SAT_CFE),
					document.getCFeCanc().getInfCFe().getChCanc(), impressao.getQrCode());
		}
		return SovosUtil.montarMensagemRetornoEventoCFeSovos(sessao,
				MensagemBuilder.mensagem(retornoSat.getCodSAT(), retornoSat.getMsgSAT(), MODELO_ME.SAT_CFE),
				document.getCFeCanc().getInfCFe().getChCanc(), null);
	}

	protected ReconhecedorMensagemCrua getReconhecedorMensagemCrua() {
		return reconhecedorMensagemCrua;
	}

}
