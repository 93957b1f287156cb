/*
 * Helpers for Sovos TXT content. They split send and event content, build a delimited-text reader
 * over a sales record, and read the first value of its CD and DE groups. They also format return
 * strings wrapped in "@**@" and "*@@*" with tab-separated fields, and build a minimal CF-e
 * cancellation XML. The reader-based methods return an empty string when the reader cannot be
 * built.
 */
package br.com.zenmeren.me.recepcao.sovos;

import br.com.zenmeren.conversor.txt.FalhaArquivoException;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.me.retorno.sovos.TradutorRetornoSovos;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.LeitorTextoDelimitado;
import br.com.zenmeren.util.Numero;
import br.inf.portalfiscal.nfe4_00.TNFe;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Classe do utilitário Sovos
 * 
 */
public class SovosUtil {

	public static final String TAB = "\t";

	private static final String INTRODUCAO_CHAVE_CFE = "CFe";

	private SovosUtil() {

	}

	public static String[] splitTxtSovos(String conteudo) {
		// Splits on line breaks, absorbing surrounding spaces or tabs and consecutive blank lines:
		// "A \r\n\r\n\tB" gives ["A", "B"].
		return conteudo.split("[ \\t]*([\\r\\n][ \\t]*)+");
	}

	public static String[] splitEventoTxtSovos(String conteudo) {
		// Splits only on tabs and keeps empty fields between tabs, so "a\t\tb" gives ["a", "",
		// "b"]; null content gives null.
		return conteudo != null ? conteudo.split("[\\t]") : null;
	}

	public static LeitorTextoDelimitado newLeitorEnvioSovos(EMensagemCrua emsg) throws FalhaArquivoException {
		String conteudo = emsg.getConteudo();
		return newLeitorEnvioSovos(conteudo);
	}

	/**
	 * The reader comes from EnvioRegistroVendaTxtSovos, and any FalhaArquivoException it raises
	 * goes to the caller.
	 */
	private static LeitorTextoDelimitado newLeitorEnvioSovos(String conteudo) throws FalhaArquivoException {
		EnvioRegistroVendaTxtSovos envioRegistroVendaTxtSovos = new EnvioRegistroVendaTxtSovos(conteudo);
		return envioRegistroVendaTxtSovos.getLeitorTextoDelimitado();
	}

	public static String montarMensagemRetornoEventoCFeSovos(String sessao, Mensagem mensagem, String chaveAcesso, String qrCode) {
		// The optional markers are joined with no separator: key "123" and QR "abc" give
		// "@#@CHAVE#123@#@QRCODE#CFeabc", and blank values drop their marker.
		return MessageFormat.format("@**@{0}\t{1} - {2}{3}\t{4}*@@*",
			TradutorRetornoSovos.traduzirCstat(mensagem).getCod(),
			mensagem.getCodigoString(),
			mensagem.getDescricao(),
			(StringUtils.isNotBlank(chaveAcesso) ? ("@#@CHAVE#" + chaveAcesso) : StringUtils.EMPTY)
					+ (StringUtils.isNotBlank(qrCode) ? ("@#@QRCODE#" + INTRODUCAO_CHAVE_CFE + qrCode) : StringUtils.EMPTY),
			StringUtils.defaultString(sessao, ""));
	}

	public static String montarMensagemRetornoEventoSovos(String sessao, Mensagem mensagem, String chaveAcesso) {
		// The key is inserted as given, so MessageFormat renders a null key as the text "null".
		return MessageFormat.format("@**@{0}\t{1} - {2}\t{3}\t{4}*@@*",
			TradutorRetornoSovos.traduzirCstat(mensagem).getCod(),
			mensagem.getCodigoString(),
			mensagem.getDescricao(),
			chaveAcesso,
			StringUtils.defaultString(sessao, ""));
	}

	public static String montarMensagemRetornoSovos(String sessao, Mensagem mensagem, TNFe nfe, String chaveAcesso, String qrCode, String urlQrCode, Long nProt) {
		// getObsFisco output is appended straight after the description with no tab, so the field
		// count stays fixed whether or not observations exist.
		return MessageFormat.format("@**@{0}\t{1}-{2}{3}\t{4}\t{5}\t{6}\t{7}\t{8}*@@*",
			TradutorRetornoSovos.traduzirCstat(mensagem).getCod(),
			mensagem.getCodigoString(),
			mensagem.getDescricao(),
			getObsFisco(nfe),
			chaveAcesso,
			qrCode,
			Numero.defaultString(nProt),
			urlQrCode,
			StringUtils.defaultString(sessao, ""));
	}

	public static Mensagem getMensagemFalha(ValidacaoException exception) {
		// Falls back to the generic uncatalogued-error rejection when there is no exception or it
		// carries no message.
		if (exception != null && exception.getMensagem() != null) {
			return exception.getMensagem();
		}
		return MensagemBuilder.mensagemRejeicaoErroNaoCatalogadoOobj();
	}

	private static String getObsFisco(TNFe nfe) {
		if (nfe == null) {
			return "";
		}

		StringBuilder resultado = new StringBuilder();
		if (nfe.getInfNFe().isSetInfAdic()) {
			TNFe.InfNFe.InfAdic adic = nfe.getInfNFe().getInfAdic();
			// Two entries (c1, t1) and (c2, t2) give "|c1#t1|c2#t2|"; with no entries the result
			// stays empty.
			if (adic.getObsFiscoArray() != null && adic.sizeOfObsFiscoArray() > 0) {
				resultado.append("|");
				TNFe.InfNFe.InfAdic.ObsFisco[] fiscos = adic.getObsFiscoArray();
				for (TNFe.InfNFe.InfAdic.ObsFisco obs : fiscos) {
					resultado.append(obs.getXCampo()).append("#").append(obs.getXTexto()).append("|");
				}
			}
		}
		return resultado.toString();
	}

	public static String getVersaoInformadaErp(EMensagemCrua emsg) {
		LeitorTextoDelimitado leitor = null;
		try {
			leitor = newLeitorEnvioSovos(emsg);
			LeitorTextoDelimitado.Grupo cd = leitor.getGrupoNullSafe("CD");
			String versao = cd.next();

			// versão "0" é tratada como não informada
			return "0".equals(versao) ? null : versao;
		} catch (FalhaArquivoException e) {
			return StringUtils.EMPTY;
		}
	}

	public static String identificarOriginador(EMensagemCrua msg) {
		LeitorTextoDelimitado leitor = null;
		try {
			leitor = newLeitorEnvioSovos(msg);
			LeitorTextoDelimitado.Grupo de = leitor.getGrupoNullSafe("DE");
			// Returns the first value of the DE group, or an empty string when the reader cannot
			// be built.
			return de.next();
		} catch (FalhaArquivoException e) {
			return StringUtils.EMPTY;
		}
	}

	public static String construirArquivoCancelamentoCFe(String chaveAcesso, String idPDV) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CFeCanc><infCFe chCanc=\"");
		// The "CFe" prefix is added only when missing, so "123" and "CFe123" both produce
		// chCanc="CFe123".
		if (!chaveAcesso.startsWith(INTRODUCAO_CHAVE_CFE)) {
			sb.append(INTRODUCAO_CHAVE_CFE);
		}
		sb.append(chaveAcesso);
		sb.append("\"><ide><signAC/><numeroCaixa>");
		// Pads the PDV id to three digits, e.g. "7" becomes "007"; longer ids are kept unchanged.
		sb.append(StringUtils.leftPad(idPDV, 3, "0"));
		sb.append("</numeroCaixa></ide>");
		sb.append("<emit/>");
		sb.append("<dest/>");
		sb.append("<total/>");
		sb.append("</infCFe>");
		sb.append("</CFeCanc>");
		return sb.toString();
	}
}
