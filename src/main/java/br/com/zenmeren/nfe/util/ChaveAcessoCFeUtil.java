package br.com.zenmeren.nfe.util;

import org.apache.commons.lang3.StringUtils;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Chave unica de um CF-e SAT, que identifica a venda mesmo quando o SAT nao devolve a chave de consulta: UF,
 * CNPJ do emitente, caixa, instante do processamento, sessao e ambiente.
 */
public final class ChaveAcessoCFeUtil {

	private ChaveAcessoCFeUtil() {
	}

	public static String getChaveUnica(UF uf, UCpfCnpj emitente, Integer numeroCaixa, Long timestamp, Long numeroSessao,
			TIPO_AMBIENTE ambiente) {
		// Missing parts become zeros and a missing environment becomes production. The timestamp
		// is not padded, so the key length varies with it. Caixa 7 and sessao 42 give "007" and
		// "000042".
		return new StringBuilder(uf != null ? uf.getCodIbgeString() : "00")
				.append(emitente != null ? StringUtils.leftPad(emitente.getNoMask(), 14, '0') : StringUtils.repeat('0', 14))
				.append(StringUtils.leftPad(String.valueOf(numeroCaixa != null ? numeroCaixa : 0), 3, '0'))
				.append(timestamp != null ? timestamp : 0L)
				.append(StringUtils.leftPad(String.valueOf(numeroSessao != null ? numeroSessao : 0L), 6, '0'))
				.append(ambiente != null ? ambiente.getValue() : TIPO_AMBIENTE.PRODUCAO.getValue()).toString();
	}
}
