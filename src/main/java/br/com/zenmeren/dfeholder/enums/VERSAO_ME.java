package br.com.zenmeren.dfeholder.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * Versoes dos layouts dos documentos fiscais eletronicos. Cada versao de envio diz a versao dos leiautes
 * das outras operacoes (cancelamento, inutilizacao e evento) que a acompanham; null quando a operacao nao
 * existe na versao.
 */
public enum VERSAO_ME {

	/**
	 * Columns are model, send version flag, send, cancellation, disablement (inutilizacao) and
	 * event versions. from and getUltimaVersao keep the last match, so within each model versions
	 * must stay ordered oldest to newest.
	 */
	NFE_1_07(MODELO_ME.NFE, true, "1.07", "1.07", "1.07", null),
	NFE_1_10(MODELO_ME.NFE, true, "1.10", "1.07", "1.07", null),
	NFE_2_00(MODELO_ME.NFE, true, "2.00", "2.00", "2.00", "1.00"),
	NFE_3_00(MODELO_ME.NFE, true, "3.00", "1.00", "3.00", "1.00"),
	NFE_3_10(MODELO_ME.NFE, true, "3.10", "1.00", "3.10", "1.00"),
	NFE_4_00(MODELO_ME.NFE, true, "4.00", "1.00", "4.00", "1.00"),
	/**
	 * These are event-only versions (envio false). ENVIO gives null for them, and from reaches
	 * them only for EVENTO.
	 */
	NFE_EVENTO_1_00(MODELO_ME.NFE, false, "1.00", "1.00", null, "1.00"),
	NFCE_3_00(MODELO_ME.NFCE, true, "3.00", "1.00", "3.00", "1.00"),
	NFCE_3_10(MODELO_ME.NFCE, true, "3.10", "1.00", "3.10", "1.00"),
	NFCE_4_00(MODELO_ME.NFCE, true, "4.00", "1.00", "4.00", "1.00"),
	NFCE_EVENTO_1_00(MODELO_ME.NFCE, false, "1.00", "1.00", null, "1.00"),
	/**
	 * With envio false and every other column null, no operation has a version here, so
	 * getOperacoes is empty.
	 */
	DIST_NFE_1_00(MODELO_ME.NFE, false, "1.00", null, null, null),
	CTE_1_01(MODELO_ME.CTE, true, "1.01", "1.01", "1.01", null),
	CTE_1_02(MODELO_ME.CTE, true, "1.02", "1.02", "1.02", null),
	CTE_1_03(MODELO_ME.CTE, true, "1.03", "1.03", "1.03", null),
	CTE_1_04(MODELO_ME.CTE, true, "1.04", "1.04", "1.04", "1.04"),
	CTE_2_00(MODELO_ME.CTE, true, "2.00", "2.00", "2.00", "2.00"),
	CTE_3_00(MODELO_ME.CTE, true, "3.00", "3.00", "3.00", "3.00"),
	CTE_4_00(MODELO_ME.CTE, true, "4.00", "4.00", null, "4.00"),
	MDFE_1_00(MODELO_ME.MDFE, true, "1.00", "1.00", null, "1.00"),
	MDFE_3_00(MODELO_ME.MDFE, true, "3.00", "3.00", null, "3.00"),
	CFE_0_06(MODELO_ME.SAT_CFE, true, "0.06", "0.06", null, null),
	CFE_0_07(MODELO_ME.SAT_CFE, true, "0.07", "0.07", null, null),
	CFE_0_08(MODELO_ME.SAT_CFE, true, "0.08", "0.08", null, null);

	private final MODELO_ME modelo;
	private final boolean envio;
	private final String versao;
	private final String versaoCancelamento;
	private final String versaoInutilizacao;
	private final String versaoEvento;

	private VERSAO_ME(MODELO_ME modelo, boolean envio, String versao, String versaoCancelamento, String versaoInutilizacao,
			String versaoEvento) {
		this.modelo = modelo;
		this.envio = envio;
		this.versao = versao;
		this.versaoCancelamento = versaoCancelamento;
		this.versaoInutilizacao = versaoInutilizacao;
		this.versaoEvento = versaoEvento;
	}

	public MODELO_ME getModelo() {
		return modelo;
	}

	public String getVersao() {
		return versao;
	}

	/** Versao do leiaute da operacao dada nesta versao; null se a operacao nao existir. */
	public String getVersaoEspecifica(OPERACAO operacao) {
		// A null operation makes the switch throw NullPointerException.
		switch (operacao) {
		case ENVIO:
			return envio ? versao : null;
		case CANCELAMENTO:
			return versaoCancelamento;
		case INUTILIZACAO:
			return versaoInutilizacao;
		case EVENTO:
			return versaoEvento;
		default:
			return null;
		}
	}

	public OPERACAO[] getOperacoes() {
		List<OPERACAO> ops = new ArrayList<OPERACAO>();
		for (OPERACAO op : OPERACAO.values()) {
			if (getVersaoEspecifica(op) != null) {
				ops.add(op);
			}
		}
		return ops.toArray(new OPERACAO[ops.size()]);
	}

	public boolean isVersaoComEvento() {
		return versaoEvento != null;
	}

	/** A partir da NF-e 2.00 e do CT-e 1.04 a chave de acesso traz o tpEmis antes do codigo numerico (8 digitos). */
	public boolean isChaveAcessoComTipoEmissao() {
		// The versions without tpEmis in the access key are NF-e 1.07 and 1.10 and CT-e 1.01 to
		// 1.03.
		return this != NFE_1_07 && this != NFE_1_10 && this != CTE_1_01 && this != CTE_1_02 && this != CTE_1_03;
	}

	/** Versoes com dhCont/xJust: a emissao em contingencia leva data e justificativa. */
	public boolean isExigeJustificativaContingencia(TIPO_EMISSAO tipoEmissao) {
		if (tipoEmissao == null || !tipoEmissao.isContingencia()) {
			return false;
		}
		// CT-e 1.04 has tpEmis in the key but is excluded. MDF-e and CF-e always give false.
		return (modelo.isNfeNfce() || modelo.isCte()) && isChaveAcessoComTipoEmissao() && this != CTE_1_04;
	}

	/** A NFC-e 4.00 leva a URL de consulta por chave de acesso (urlChave) junto do QR Code. */
	public boolean isExigeUrlDaConsultaPorChaveDeAcesso() {
		return this == NFCE_4_00;
	}

	/**
	 * Versao do modelo cuja versao de leiaute na operacao e a dada. No evento valem primeiro as versoes
	 * proprias de evento (NFE_EVENTO_1_00 ...); nas demais operacoes, as versoes de envio.
	 */
	public static VERSAO_ME from(String versao, MODELO_ME modelo, OPERACAO operacao) {
		if (versao == null || modelo == null) {
			return null;
		}
		String ver = versao.trim();
		OPERACAO op = operacao == null ? OPERACAO.ENVIO : operacao;
		// Event-only versions are tried first and the first match is returned. For example,
		// ("1.00", NFE, EVENTO) gives NFE_EVENTO_1_00, not NFE_2_00.
		if (op == OPERACAO.EVENTO) {
			for (VERSAO_ME v : values()) {
				if (v.modelo == modelo && !v.envio && ver.equals(v.versaoEvento)) {
					return v;
				}
			}
		}
		// The last matching send version wins. For example, ("1.00", NFE, CANCELAMENTO) matches
		// 3.00, 3.10 and 4.00 and returns NFE_4_00.
		VERSAO_ME achada = null;
		for (VERSAO_ME v : values()) {
			if (v.modelo == modelo && v.envio && ver.equals(v.getVersaoEspecifica(op))) {
				achada = v;
			}
		}
		return achada;
	}

	public static VERSAO_ME from(String versao, MODELO_ME modelo) {
		return from(versao, modelo, OPERACAO.ENVIO);
	}

	/** A versao pelo nome (como os envelopes a gravam, com toString); senao a de envio de NF-e ou, no evento, a de evento de NF-e. */
	public static VERSAO_ME fromString(String versao, OPERACAO operacao) {
		for (VERSAO_ME v : values()) {
			// An exact constant name such as "NFE_4_00" wins. A null string never matches and ends
			// as null from from.
			if (v.name().equals(versao == null ? null : versao.trim())) {
				return v;
			}
		}
		// Otherwise the text is taken as an NF-e version number, for example "4.00" gives
		// NFE_4_00.
		return from(versao, MODELO_ME.NFE, operacao);
	}

	/** Ultima versao do modelo que tem a operacao. */
	public static VERSAO_ME getUltimaVersao(MODELO_ME modelo, OPERACAO operacao) {
		VERSAO_ME ultima = null;
		for (VERSAO_ME v : values()) {
			// ENVIO counts only send versions. Other operations also count event-only ones, so
			// (NFE, EVENTO) gives NFE_EVENTO_1_00. A null operation throws.
			if (v.modelo == modelo && v.getVersaoEspecifica(operacao) != null && (operacao != OPERACAO.ENVIO || v.envio)) {
				ultima = v;
			}
		}
		return ultima;
	}

	/** Versao preferida de envio do modelo (a ultima) ou, com evento, a de evento. */
	public static VERSAO_ME getVersaoPreferida(MODELO_ME modelo, boolean evento) {
		if (evento) {
			// For MDFE this finds MDFE_1_00, which is a send version and is rejected, so the
			// result is MDFE_3_00. For CTE it finds nothing and the result is CTE_4_00.
			VERSAO_ME v = from("1.00", modelo, OPERACAO.EVENTO);
			return v != null && !v.envio ? v : getUltimaVersao(modelo, OPERACAO.EVENTO);
		}
		return getUltimaVersao(modelo, OPERACAO.ENVIO);
	}
}
