package br.com.zenmeren.util;

import java.io.Serializable;

/**
 * CPF (11 digitos), CNPJ (14 digitos) ou raiz de CNPJ (8 digitos), guardado sem mascara.
 */
public class UCpfCnpj implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int TAMANHO_CNPJ_BASE = 8;
	private static final int TAMANHO_CPF = 11;
	private static final int TAMANHO_CNPJ = 14;

	private final String cpfCnpj;

	/**
	 * @throws IllegalArgumentException quando o valor, sem mascara, nao tem so digitos ou nao tem o tamanho
	 * de um CPF, de um CNPJ ou de uma raiz de CNPJ
	 */
	public UCpfCnpj(String cpfCnpj) {
		// Only dots, dashes, slashes and whitespace are removed; any other character makes the \d+
		// check fail.
		String valor = retiraMascara(cpfCnpj);
		if (valor == null || !valor.matches("\\d+")
				|| (valor.length() != TAMANHO_CNPJ_BASE && valor.length() != TAMANHO_CPF && valor.length() != TAMANHO_CNPJ)) {
			throw new IllegalArgumentException("CPF/CNPJ invalido: " + cpfCnpj);
		}
		this.cpfCnpj = valor;
	}

	/** Como o construtor, mas devolve null para um valor vazio. */
	public static UCpfCnpj parse(String cpfCnpj) {
		if (cpfCnpj == null || cpfCnpj.trim().isEmpty()) {
			return null;
		}
		return new UCpfCnpj(cpfCnpj);
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public String getNoMask() {
		return cpfCnpj;
	}

	public String getWithMask() {
		return getWithMask(cpfCnpj);
	}

	public boolean isCpf() {
		return cpfCnpj.length() == TAMANHO_CPF;
	}

	public boolean isCnpjCompleto() {
		return cpfCnpj.length() == TAMANHO_CNPJ;
	}

	public boolean isCnpjBase() {
		return cpfCnpj.length() == TAMANHO_CNPJ_BASE;
	}

	/** A raiz (8 primeiros digitos) de um CNPJ; um CPF devolve ele mesmo. */
	public UCpfCnpj getCnpjBase() {
		// An 8-digit raiz also yields a new but equal object.
		return isCpf() ? this : new UCpfCnpj(cpfCnpj.substring(0, TAMANHO_CNPJ_BASE));
	}

	public boolean isValidCnpj() {
		return isValidCNPJ(cpfCnpj);
	}

	public boolean isValidCpf() {
		return isValidCpf(cpfCnpj);
	}

	public static String retiraMascara(String cpfCnpj) {
		return cpfCnpj == null ? null : cpfCnpj.trim().replaceAll("[.\\-/\\s]", "");
	}

	public static String getCnpjBaseString(String cnpj) {
		String valor = retiraMascara(cnpj);
		if (valor == null || valor.length() < TAMANHO_CNPJ_BASE) {
			return valor;
		}
		return valor.substring(0, TAMANHO_CNPJ_BASE);
	}

	/** CNPJ 00.000.000/0000-00, CPF 000.000.000-00, raiz 00.000.000; outro valor volta como veio. */
	public static String getWithMask(String cpfCnpj) {
		String v = retiraMascara(cpfCnpj);
		if (v == null) {
			return null;
		}
		switch (v.length()) {
		case TAMANHO_CNPJ:
			// "12345678000195" gives "12.345.678/0001-95".
			return v.substring(0, 2) + "." + v.substring(2, 5) + "." + v.substring(5, 8) + "/" + v.substring(8, 12) + "-"
					+ v.substring(12);
		case TAMANHO_CPF:
			return v.substring(0, 3) + "." + v.substring(3, 6) + "." + v.substring(6, 9) + "-" + v.substring(9);
		case TAMANHO_CNPJ_BASE:
			return v.substring(0, 2) + "." + v.substring(2, 5) + "." + v.substring(5);
		default:
			return v;
		}
	}

	/** Confere os dois digitos verificadores (modulo 11, pesos 2 a 9) de um CNPJ. */
	public static boolean isValidCNPJ(String cnpj) {
		String v = retiraMascara(cnpj);
		// Rejects inputs made of one repeated digit, whose check digits would otherwise pass.
		if (v == null || !v.matches("\\d{14}") || v.matches("(\\d)\\1{13}")) {
			return false;
		}
		return digitoCnpj(v, 12) == v.charAt(12) - '0' && digitoCnpj(v, 13) == v.charAt(13) - '0';
	}

	/** Confere os dois digitos verificadores (modulo 11, pesos decrescentes a partir de 10 e 11) de um CPF. */
	public static boolean isValidCpf(String cpf) {
		String v = retiraMascara(cpf);
		if (v == null || !v.matches("\\d{11}") || v.matches("(\\d)\\1{10}")) {
			return false;
		}
		return digitoCpf(v, 9) == v.charAt(9) - '0' && digitoCpf(v, 10) == v.charAt(10) - '0';
	}

	private static int digitoCnpj(String v, int tamanho) {
		int soma = 0;
		int peso = 2;
		// Weights run 2 to 9 from the rightmost digit and then restart at 2.
		for (int i = tamanho - 1; i >= 0; i--) {
			soma += (v.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int resto = soma % 11;
		// A remainder of 0 or 1 gives digit 0; a remainder of 5 gives 6.
		return resto < 2 ? 0 : 11 - resto;
	}

	private static int digitoCpf(String v, int tamanho) {
		int soma = 0;
		for (int i = 0; i < tamanho; i++) {
			// For the first check digit the weights are 10 down to 2; for the second, 11 down to
			// 2.
			soma += (v.charAt(i) - '0') * (tamanho + 1 - i);
		}
		int resto = soma % 11;
		return resto < 2 ? 0 : 11 - resto;
	}

	@Override
	public boolean equals(Object obj) {
		// Values are compared unmasked, so masked and unmasked inputs built from the same digits
		// are equal.
		return obj instanceof UCpfCnpj && cpfCnpj.equals(((UCpfCnpj) obj).cpfCnpj);
	}

	@Override
	public int hashCode() {
		return cpfCnpj.hashCode();
	}

	@Override
	public String toString() {
		return cpfCnpj;
	}
}
