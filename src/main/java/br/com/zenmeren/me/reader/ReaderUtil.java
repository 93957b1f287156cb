package br.com.zenmeren.me.reader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.zenmeren.util.UCpfCnpj;

import org.apache.log4j.Logger;

/**
 * Leitura rapida (sem interpretar o XML) de dados de documentos fiscais.
 */
public final class ReaderUtil {

	private static final Logger LOG = Logger.getLogger(ReaderUtil.class);

	/**
	 * Only the first emit group is taken, matched non-greedily and across lines. The [\s>] after
	 * the name keeps longer tag names that start with emit from matching.
	 */
	private static final Pattern PADRAO_EMIT = Pattern.compile("<(?:\\w+:)?emit[\\s>].*?</(?:\\w+:)?emit>", Pattern.DOTALL);

	/**
	 * The back-reference forces the closing tag to have the same name as the opening one. Only the
	 * digits are kept; surrounding whitespace is dropped.
	 */
	private static final Pattern PADRAO_CPF_CNPJ = Pattern.compile("<(?:\\w+:)?(CNPJ|CPF)>\\s*(\\d+)\\s*</(?:\\w+:)?\\1>");

	private ReaderUtil() {
	}

	/**
	 * CNPJ (ou CPF) do emitente de um XML processado: o do grupo emit ou, nos documentos sem ele
	 * (evento, inutilizacao), o do autor. Null quando nao encontrado.
	 */
	public static UCpfCnpj getCnpjEmitFromProc(String xml) {
		return getCnpjEmit(xml);
	}

	/**
	 * CNPJ (ou CPF) do emitente de qualquer XML de envio de DF-e (lote, DF-e, evento). Null quando
	 * nao encontrado.
	 */
	public static UCpfCnpj getCnpjEmitFromAnyDFeEnvio(String xml) {
		return getCnpjEmit(xml);
	}

	private static UCpfCnpj getCnpjEmit(String xml) {
		if (xml == null) {
			return null;
		}
		// Without an emit group the whole XML is searched, and the first CNPJ or CPF in it is
		// taken.
		String trecho = xml;
		Matcher emit = PADRAO_EMIT.matcher(xml);
		if (emit.find()) {
			trecho = emit.group();
		}
		Matcher m = PADRAO_CPF_CNPJ.matcher(trecho);
		if (!m.find()) {
			LOG.debug("CNPJ/CPF do emitente nao encontrado no XML");
			return null;
		}
		return new UCpfCnpj(m.group(2));
	}

}
