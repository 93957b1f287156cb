package br.com.zenmeren.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * Codigo de barras e linha digitavel de boletos (padrao Febraban) e o nosso numero do HSBC.
 */
public class Boleto {

	private static final String MOEDA_REAL = "9";

	/** Data base do fator de vencimento. */
	private static final LocalDate DATA_BASE = LocalDate.of(1997, 10, 7);

	private Boleto() {
	}

	/**
	 * Os 44 digitos do codigo de barras: banco (3), moeda (1), DV geral (1), fator de vencimento (4), valor em centavos
	 * (10) e campo livre (25).
	 *
	 * @param moeda null para real (9)
	 * @param vencimento DDMMAAAA
	 */
	public static String montaCodBarras(String banco, String moeda, String vencimento, double valor, String campoLivre) {
		// The bank must have at least 3 characters. The value is in cents: 123.45 becomes
		// 0000012345. BigDecimal.valueOf uses the double's shortest text, so 0.1 gives exactly 10
		// cents, and HALF_UP rounds fractions of a cent.
		String semDv = banco.substring(0, 3) + (moeda == null ? MOEDA_REAL : moeda) + fatorVencimento(vencimento)
				+ String.format("%010d", BigDecimal.valueOf(valor).movePointRight(2).setScale(0, RoundingMode.HALF_UP)
						.longValue()) + campoLivre;
		// The general DV is computed over the other 43 digits and inserted as the fifth digit.
		return semDv.substring(0, 4) + dvCodigoBarras(semDv) + semDv.substring(4);
	}

	/** Dias desde 07/10/1997; passado de 9999, recomeca em 1000 (regra Febraban a partir de 22/02/2025). */
	private static String fatorVencimento(String vencimento) {
		long fator = ChronoUnit.DAYS.between(DATA_BASE, LocalDate.parse(vencimento, DateTimeFormatter.ofPattern("ddMMyyyy")));
		if (fator > 9999) {
			// Day 10000 after the base gives 1000 and day 10001 gives 1001, wrapping again every
			// 9000 days, so the result always stays at 4 digits.
			fator = (fator - 10000) % 9000 + 1000;
		}
		return String.format("%04d", fator);
	}

	/** Modulo 11, pesos 2 a 9 da direita para a esquerda; resultados 0, 10 e 11 viram 1. */
	private static int dvCodigoBarras(String numero) {
		// A remainder of 0 gives 11 and a remainder of 1 gives 10; both become 1, so this DV is
		// never 0.
		int dv = 11 - somaModulo11(numero) % 11;
		return dv == 0 || dv > 9 ? 1 : dv;
	}

	private static int somaModulo11(String numero) {
		int soma = 0;
		int peso = 2;
		for (int i = numero.length() - 1; i >= 0; i--) {
			soma += (numero.charAt(i) - '0') * peso;
			// Weights cycle 2, 3, ..., 9, 2, 3 ... starting from the rightmost digit.
			peso = peso == 9 ? 2 : peso + 1;
		}
		return soma;
	}

	/** Modulo 10, pesos 2 e 1 da direita para a esquerda, somando os digitos dos produtos. */
	private static int dvModulo10(String numero) {
		int soma = 0;
		int peso = 2;
		for (int i = numero.length() - 1; i >= 0; i--) {
			int produto = (numero.charAt(i) - '0') * peso;
			// The digits of each product are added: a product of 14 adds 1 + 4 = 5.
			soma += produto / 10 + produto % 10;
			peso = peso == 2 ? 1 : 2;
		}
		int dv = 10 - soma % 10;
		// A sum of 30 gives DV 0, not 10.
		return dv == 10 ? 0 : dv;
	}

	/** A linha digitavel do codigo de barras: AAAAA.AAAAA BBBBB.BBBBBB CCCCC.CCCCCC D EEEEEEEEEEEEEE. */
	public static String montaRepresentacaoNumerica(String codBarras) {
		// From index 19 on is the 25-digit free field. The general DV (index 4) and the factor
		// plus value (indexes 5 to 18) go at the end of the line.
		String livre = codBarras.substring(19);
		String campo1 = codBarras.substring(0, 4) + livre.substring(0, 5);
		campo1 += dvModulo10(campo1);
		String campo2 = livre.substring(5, 15);
		campo2 += dvModulo10(campo2);
		String campo3 = livre.substring(15, 25);
		campo3 += dvModulo10(campo3);
		return campo1.substring(0, 5) + "." + campo1.substring(5) + " " + campo2.substring(0, 5) + "." + campo2.substring(5)
				+ " " + campo3.substring(0, 5) + "." + campo3.substring(5) + " " + codBarras.charAt(4) + " "
				+ codBarras.substring(5, 19);
	}

	/** A linha digitavel de um boleto HSBC, que segue o mesmo padrao Febraban. */
	public static String montaRepresentacaoNumericaHSBC(String codBarras) {
		return montaRepresentacaoNumerica(codBarras);
	}

	/** O campo livre (25 digitos) escrito na linha digitavel. */
	private static String getCampoLivre(String representacaoNumerica) {
		String d = representacaoNumerica.replaceAll("\\D", "");
		// Only the digits are kept. The indexes skip bank and currency (0-3) and the field DVs at
		// 9, 20 and 31.
		return d.substring(4, 9) + d.substring(10, 20) + d.substring(21, 31);
	}

	/** A carteira: os 3 primeiros digitos do campo livre. */
	public static String getCarteiraFromRepresentacaoNumerica(String representacaoNumerica) {
		return getCampoLivre(representacaoNumerica).substring(0, 3);
	}

	/** O nosso numero: os 8 digitos do campo livre depois da carteira. */
	public static String getNossoNumeroFromRepresentacaoNumerica(String representacaoNumerica) {
		return getCampoLivre(representacaoNumerica).substring(3, 11);
	}

	/**
	 * Segundo digito do nosso numero HSBC (CNR com vencimento): modulo 11 (pesos 2 a 9, resto 0 ou 1 da 0) da soma do
	 * numero do documento seguido do primeiro digito e do tipo identificador, do codigo do cedente e do vencimento
	 * DDMMAA.
	 *
	 * @param vencimento DD-MM-AAAA ou DDMMAAAA
	 */
	public static long calculaSegundoDVNossoNumeroHSBC(String numeroDocumento, String codigoCedente, String vencimento,
			String primeiroDV, String tipoIdentificador) {
		String data = vencimento.replaceAll("\\D", "");
		// The three parts are added as numbers, not joined: document + DV1 + type, the cedente
		// digits, and DDMMAA. Example: 05-03-2025 gives 050325.
		BigDecimal soma = new BigDecimal(numeroDocumento.trim() + primeiroDV + tipoIdentificador)
				.add(new BigDecimal(codigoCedente.replaceAll("\\D", "")))
				.add(new BigDecimal(data.substring(0, 4) + data.substring(data.length() - 2)));
		int resto = somaModulo11(soma.toPlainString()) % 11;
		return resto < 2 ? 0 : 11 - resto;
	}
}
