/*
 * Maps tPag payment codes to constants with an accented label, and offers an accent-free label and
 * a check for card payments; unknown codes fall back to OUTROS rather than failing.
 */
package br.com.zenmeren.dfeholder.enums;

import org.apache.commons.lang3.StringUtils;

/**
 * Meios de pagamento (tPag) da NF-e/NFC-e.
 */
public enum TIPO_PAGAMENTO {

	DINHEIRO(1, "Dinheiro"),
	CHEQUE(2, "Cheque"),
	CARTAO_CREDITO(3, "Cartão de Crédito"),
	CARTAO_DEBITO(4, "Cartão de Débito"),
	CREDITO_LOJA(5, "Crédito Loja"),
	/**
	 * The codes skip 6 to 9 and 14; fromCodigo maps those values to OUTROS.
	 */
	VALE_ALIMENTACAO(10, "Vale Alimentação"),
	VALE_REFEICAO(11, "Vale Refeição"),
	VALE_PRESENTE(12, "Vale Presente"),
	VALE_COMBUSTIVEL(13, "Vale Combustível"),
	BOLETO_BANCARIO(15, "Boleto Bancário"),
	DEPOSITO_BANCARIO(16, "Depósito Bancário"),
	PIX(17, "Pagamento Instantâneo (PIX)"),
	TRANSFERENCIA_BANCARIA(18, "Transferência bancária, Carteira Digital"),
	PROGRAMA_FIDELIDADE(19, "Programa de fidelidade, Cashback, Crédito Virtual"),
	SEM_PAGAMENTO(90, "Sem pagamento"),
	OUTROS(99, "Outros");

	private final int codigo;
	private final String descricaoAcentuada;

	private TIPO_PAGAMENTO(int codigo, String descricaoAcentuada) {
		this.codigo = codigo;
		this.descricaoAcentuada = descricaoAcentuada;
	}

	/** Codigo do meio de pagamento (tPag). */
	public Integer getTipo() {
		return Integer.valueOf(codigo);
	}

	public String getDescricao() {
		// Strips the accents on each call, e.g. "Cartão de Crédito" becomes "Cartao de Credito".
		return StringUtils.stripAccents(descricaoAcentuada);
	}

	public String getDescricaoAcentuada() {
		return descricaoAcentuada;
	}

	/** Meio de pagamento do codigo; codigos desconhecidos sao OUTROS. */
	public static TIPO_PAGAMENTO fromCodigo(int codigo) {
		for (TIPO_PAGAMENTO t : values()) {
			if (t.codigo == codigo) {
				return t;
			}
		}
		return OUTROS;
	}

	/** Cartao de credito (03) ou de debito (04), pelo codigo tPag ("03", "3" ...). */
	public static boolean tipoDePagamentoEhCartao(String codigo) {
		// Rejects blank or non-digit text before parsing, so "3a" or "-3" gives false instead of
		// throwing an exception.
		if (StringUtils.isBlank(codigo) || !StringUtils.isNumeric(codigo.trim())) {
			return false;
		}
		// Leading zeros disappear when parsing, so "03" and "3" both resolve to CARTAO_CREDITO.
		TIPO_PAGAMENTO t = fromCodigo(Integer.parseInt(codigo.trim()));
		return t == CARTAO_CREDITO || t == CARTAO_DEBITO;
	}
}
