package br.com.zenmeren.dfe.versao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.nfe.util.DFeUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Versao do leiaute em que um lote de um modelo e gerado: a informada pelo ERP, quando o modelo a
 * tem na operacao; senao a preferida, a ultima versao do modelo que tem a operacao.
 */
public abstract class AbstractDeterminadorVersaoLote {

	private static final Logger LOG = Logger.getLogger(AbstractDeterminadorVersaoLote.class);

	/** O atributo versao do primeiro elemento que o tem. */
	private static final Pattern VERSAO_XML = Pattern.compile("<[\\w:]+[^>]*?\\sversao\\s*=\\s*[\"']([^\"']+)[\"']");

	private final MODELO_ME modelo;

	protected AbstractDeterminadorVersaoLote(MODELO_ME modelo) {
		this.modelo = modelo;
	}

	public MODELO_ME getModelo() {
		return modelo;
	}

	/** A versao escrita no XML do ERP (atributo versao do primeiro elemento que o tem), ou null. */
	public static String extrairVersaoInformadaErpFromXml(String conteudo) {
		if (conteudo == null) {
			return null;
		}
		Matcher m = VERSAO_XML.matcher(conteudo);
		// Only the first match counts, in either quote style, e.g. <lote id="1" versao='1.10'>
		// gives "1.10". The XML declaration has version, not versao, so it never matches.
		return m.find() ? m.group(1).trim() : null;
	}

	public VERSAO_ME getVersaoPreferida(OPERACAO operacao) {
		return DFeUtil.getVersaoPreferida(modelo, operacao);
	}

	public VERSAO_ME getVersaoEmissaoPreferida() {
		return getVersaoPreferida(OPERACAO.ENVIO);
	}

	public VERSAO_ME getVersaoEventoPreferida() {
		return getVersaoPreferida(OPERACAO.EVENTO);
	}

	/**
	 * @param versaoErp a versao informada pelo ERP; em branco, ou sem versao do modelo na operacao,
	 *        vale a preferida
	 */
	public VERSAO_ME getVersaoLote(String versaoErp, OPERACAO operacao) {
		if (StringUtils.isNotBlank(versaoErp)) {
			// Looked up trimmed, for this modelo and operacao only; a version of another model
			// counts as unknown.
			VERSAO_ME versao = VERSAO_ME.from(versaoErp.trim(), modelo, operacao);
			if (versao != null) {
				return versao;
			}
			// The fallback is only logged; an unknown version never makes the lot fail.
			LOG.warn("Versao " + versaoErp + " informada pelo ERP nao existe para " + modelo + " na operacao " + operacao
					+ ": usada a versao preferida");
		}
		// A null or blank versaoErp, e.g. nothing found in the XML, gets the preferred version
		// with no warning.
		return getVersaoPreferida(operacao);
	}

	public VERSAO_ME getVersaoLoteExtrairVersaoErpFromConteudo(String conteudo, OPERACAO operacao) {
		return getVersaoLote(extrairVersaoInformadaErpFromXml(conteudo), operacao);
	}
}
