package br.com.zenmeren.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formatacao de numeros e documentos para os leiautes e os documentos auxiliares.
 */
public class Numero {

	private static final Locale PT_BR = new Locale("pt", "BR");

	/** O valor com as casas decimais dadas, ponto como separador e sem milhar (formato dos leiautes); null da null. */
	public static String decimais(BigDecimal valor, int casas, RoundingMode arredondamento) {
		return valor == null ? null : valor.setScale(casas, arredondamento).toPlainString();
	}

	public static String decimais(Double valor, int casas, RoundingMode arredondamento) {
		// BigDecimal.valueOf uses the double's shortest decimal text, so 2.345 rounds HALF_UP to
		// 2.35. new BigDecimal(double) would see 2.34499... and give 2.34.
		return valor == null ? null : decimais(BigDecimal.valueOf(valor.doubleValue()), casas, arredondamento);
	}

	public static String decimais(double valor, int casas, RoundingMode arredondamento) {
		return decimais(BigDecimal.valueOf(valor), casas, arredondamento);
	}

	public static String decimais(Double valor, int casas) {
		return decimais(valor, casas, RoundingMode.HALF_UP);
	}

	public static String decimais(double valor, int casas) {
		return decimais(valor, casas, RoundingMode.HALF_UP);
	}

	public static String formatarSemMilharComPonto(double valor, int casas, RoundingMode arredondamento) {
		return decimais(valor, casas, arredondamento);
	}

	public static String formatarSemMilharComPonto(Double valor, int casas, RoundingMode arredondamento) {
		return decimais(valor, casas, arredondamento);
	}

	public static String formatarSemMilharComPonto(double valor, int casas) {
		return decimais(valor, casas);
	}

	public static String formatarSemMilharComPonto(Double valor, int casas) {
		return decimais(valor, casas);
	}

	/** O valor com duas casas decimais e ponto como separador. */
	public static String formatarDecimal(Double valor) {
		return decimais(valor, 2);
	}

	/** O valor (texto com ponto decimal) com as casas dadas, no formato do local (com milhar). */
	public static String formatarDecimal(String valor, int casas, Locale local) {
		if (valor == null || valor.trim().isEmpty()) {
			return valor;
		}
		// Grouping is turned off, so there is no thousands separator: "1234.5" with 2 places in
		// pt-BR gives "1234,50".
		NumberFormat nf = NumberFormat.getNumberInstance(local);
		nf.setMinimumFractionDigits(casas);
		nf.setMaximumFractionDigits(casas);
		nf.setGroupingUsed(false);
		// new BigDecimal throws NumberFormatException for text such as "1,5".
		return nf.format(new BigDecimal(valor.trim()).setScale(casas, RoundingMode.HALF_UP));
	}

	/** Como {@link #formatarDecimal(String, int, Locale)} no formato brasileiro (virgula decimal). */
	public static String formatarDecimal(String valor, int casas) {
		return formatarDecimal(valor, casas, PT_BR);
	}

	public static double asDoubleValue(String valor) {
		// null or blank reads as 0. Any other non-numeric text throws NumberFormatException.
		return valor == null || valor.trim().isEmpty() ? 0d : Double.parseDouble(valor.trim());
	}

	public static BigDecimal retornaValorBigDecimal(Double valor) {
		return valor == null ? null : BigDecimal.valueOf(valor.doubleValue());
	}

	public static String defaultString(Long valor) {
		return valor == null ? "" : valor.toString();
	}

	/** Formata com um padrao de DecimalFormat, ex.: "000" completa com zeros a esquerda. */
	public static String formatar(long valor, String padrao) {
		// pt-BR symbols mean the pattern's '.' prints as a comma, e.g. "0.00" formats 5 as "5,00".
		return new DecimalFormat(padrao, DecimalFormatSymbols.getInstance(PT_BR)).format(valor);
	}

	public static String formatar(int valor, String padrao) {
		return formatar((long) valor, padrao);
	}

	/** O texto numerico formatado com o padrao; vazio fica como esta. */
	public static String formatar(String valor, String padrao) {
		if (valor == null || valor.trim().isEmpty()) {
			return valor;
		}
		return new DecimalFormat(padrao, DecimalFormatSymbols.getInstance(PT_BR)).format(new BigDecimal(valor.trim()));
	}

	/**
	 * Os ultimos digitos do texto que cabem no tamanho, como numero. Texto sem digitos da null.
	 */
	public static Long removerNumerosExcedentesAEsquerda(String valor, int tamanho) {
		String digitos = valor == null ? "" : valor.replaceAll("\\D", "");
		if (digitos.length() > tamanho) {
			// Keeps the rightmost digits, e.g. "12.345-6" with size 4 gives 3456.
			digitos = digitos.substring(digitos.length() - tamanho);
		}
		if (digitos.isEmpty()) {
			return null;
		}
		// Nineteen digits can exceed Long.MAX_VALUE. Dropping the leftmost digit then keeps
		// Long.valueOf from throwing for up to 19 digits.
		if (new BigDecimal(digitos).compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
			digitos = digitos.substring(1);
		}
		return Long.valueOf(digitos);
	}

	public static String FormatarCNPJ(String cnpj) {
		return UCpfCnpj.getWithMask(cnpj);
	}

	public static String FormatarCPF(String cpf) {
		return UCpfCnpj.getWithMask(cpf);
	}

	/** 00000-000 */
	public static String formatarCEP(String cep) {
		String v = cep == null ? null : cep.replaceAll("\\D", "");
		// Only exactly 8 digits get the mask; anything else comes back unchanged. For example,
		// "01310100" gives "01310-100".
		if (v == null || v.length() != 8) {
			return cep;
		}
		return v.substring(0, 5) + "-" + v.substring(5);
	}

	/** (00) 0000-0000 ou (00) 00000-0000; sem DDD, 0000-0000. */
	public static String formatarFone(String fone) {
		String v = fone == null ? null : fone.replaceAll("\\D", "");
		if (v == null || v.length() < 8) {
			return fone;
		}
		// 8 or 9 digits have no area code. Longer numbers take the first two digits as it, e.g.
		// 11987654321 gives (11) 98765-4321.
		if (v.length() == 8 || v.length() == 9) {
			return v.substring(0, v.length() - 4) + "-" + v.substring(v.length() - 4);
		}
		String ddd = v.substring(0, 2);
		String numero = v.substring(2);
		return "(" + ddd + ") " + numero.substring(0, numero.length() - 4) + "-" + numero.substring(numero.length() - 4);
	}

	/** A inscricao de 12 digitos (SP) sai como 000.000.000.000; as demais ficam como estao. */
	public static String formatarInscricaoEstadual(String ie) {
		String v = ie == null ? null : ie.replaceAll("\\D", "");
		if (v == null || v.length() != 12) {
			return ie;
		}
		return v.substring(0, 3) + "." + v.substring(3, 6) + "." + v.substring(6, 9) + "." + v.substring(9);
	}
}
