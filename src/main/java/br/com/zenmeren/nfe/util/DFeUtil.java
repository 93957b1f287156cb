package br.com.zenmeren.nfe.util;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlbeans.XmlDateTime;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.config.sistemaproperties.SistemaProperties;

/**
 * Utilitarios comuns aos documentos fiscais eletronicos.
 */
public final class DFeUtil {

	/**
	 * The lazy .*? with DOTALL crosses line breaks and stops at the first CNPJ or CPF after the
	 * first emit tag, whatever its namespace prefix. Whitespace around the digits is dropped.
	 */
	private static final Pattern PADRAO_EMIT = Pattern.compile("<(?:\\w+:)?emit>.*?<(?:\\w+:)?(?:CNPJ|CPF)>\\s*(\\d+)\\s*<",
			Pattern.DOTALL);

	private DFeUtil() {
	}

	/** O motor roda como central (e nao como periferico). */
	public static boolean isCentral() {
		return SistemaProperties.getInstance().isCentral();
	}

	/**
	 * Versao de envio da NF-e/NFC-e configurada em NFE_VERSAO_PREFERIDA, se tiver a operacao; senao a
	 * mais recente do modelo que tem a operacao (o leiaute da operacao e o getVersaoEspecifica dela).
	 * No cancelamento e no evento, quando o leiaute da operacao nessa versao e o da versao de evento do
	 * modelo (NFE_EVENTO_1_00, NFCE_EVENTO_1_00), vale a versao de evento, a dos pre-conversores de evento.
	 */
	public static VERSAO_ME getVersaoPreferida(MODELO_ME modelo, OPERACAO operacao) {
		VERSAO_ME preferida = modelo != null && modelo.isNfeNfce()
				? VERSAO_ME.from(MEConfig.ME_KEYS.NFE_VERSAO_PREFERIDA.getValor(), modelo, OPERACAO.ENVIO) : null;
		// A configured version is discarded when it has no layout for the requested operation. The
		// fallback keeps the last matching constant, so the declaration order of VERSAO_ME decides
		// which version counts as most recent.
		if (preferida == null || (operacao != null && preferida.getVersaoEspecifica(operacao) == null)) {
			preferida = null;
			for (VERSAO_ME v : VERSAO_ME.values()) {
				if (v.getModelo() == modelo && v.getVersaoEspecifica(OPERACAO.ENVIO) != null
						&& (operacao == null || v.getVersaoEspecifica(operacao) != null)) {
					preferida = v;
				}
			}
		}
		// Versions with no ENVIO layout are the event-only ones. The first of them whose layout
		// for this operation equals the preferred version's layout is returned.
		if (preferida != null && (operacao == OPERACAO.CANCELAMENTO || operacao == OPERACAO.EVENTO)) {
			for (VERSAO_ME v : VERSAO_ME.values()) {
				if (v.getModelo() == modelo && v.getVersaoEspecifica(OPERACAO.ENVIO) == null
						&& preferida.getVersaoEspecifica(operacao).equals(v.getVersaoEspecifica(operacao))) {
					return v;
				}
			}
		}
		return preferida;
	}

	/** CNPJ (ou CPF) do primeiro grupo emit do xml; null se nao houver. */
	public static String extrairCnpjOuCpfEmitDoXml(String xml) {
		if (xml == null) {
			return null;
		}
		Matcher m = PADRAO_EMIT.matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** Texto livre pronto para um campo do xml: sem quebras de linha e caracteres de controle, sem espacos repetidos. */
	public static String tratarTextoParaXmlDfe(String texto) {
		if (texto == null) {
			return null;
		}
		// Control characters become spaces before spaces are collapsed, so "a\r\n  b" becomes "a
		// b".
		return texto.replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s{2,}", " ").trim();
	}

	/** Data e hora no formato dos leiautes (AAAA-MM-DDThh:mm:ssTZD), com o fuso desta maquina. */
	public static XmlDateTime getXmlDateTime(Date data) {
		XmlDateTime xml = XmlDateTime.Factory.newInstance();
		xml.setStringValue(Data.formatarDataWithTimezone(data));
		return xml;
	}
}
