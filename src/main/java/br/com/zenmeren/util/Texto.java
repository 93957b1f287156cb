package br.com.zenmeren.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Tratamentos de texto usados na recepcao e no retorno dos documentos.
 */
public class Texto {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private Texto() {
	}

	/** Troca as letras acentuadas e o cedilha pelas letras sem acento. */
	public static String substituirCaracteresEspeciais(String texto) {
		if (texto == null) {
			return null;
		}
		// NFD splits a letter such as "ç" into "c" plus a combining mark, and the marks are then
		// removed. Characters with no decomposition are left as they are.
		return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	/** Tira os acentos e deixa so os caracteres ASCII imprimiveis (mais quebras de linha e tabulacao). */
	public static String removeAcentuacaoAscii(String texto) {
		if (texto == null) {
			return null;
		}
		// Anything outside 0x20-0x7E except CR, LF and tab is dropped rather than replaced.
		return substituirCaracteresEspeciais(texto).replaceAll("[^\\x20-\\x7E\\r\\n\\t]", "");
	}

	/** Troca cada sequencia de espacos por um so. */
	public static String removeEspacosDuplicados(String texto) {
		return texto == null ? null : texto.replaceAll(" {2,}", " ");
	}

	/** Tira os caracteres de controle (menos quebra de linha e tabulacao). */
	public static String removerCaracteresControle(String texto) {
		return texto == null ? null : texto.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
	}

	/** Tira os caracteres que nao se escrevem em UTF-8 (substitutos soltos) e os de controle. */
	public static String removeNonUTF8(String texto) {
		if (texto == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(texto.length());
		for (int i = 0; i < texto.length(); i++) {
			char c = texto.charAt(i);
			// A well-formed surrogate pair is copied whole and the index skips its low half. A
			// lone half is dropped.
			if (Character.isHighSurrogate(c) && i + 1 < texto.length() && Character.isLowSurrogate(texto.charAt(i + 1))) {
				sb.append(c).append(texto.charAt(++i));
			} else if (!Character.isSurrogate(c) && c != '\uFFFD' && c != '\uFFFE' && c != '\uFFFF') {
				sb.append(c);
			}
		}
		return removerCaracteresControle(sb.toString());
	}

	/** Deixa so letras e digitos (tira pontos, tracos, barras e espacos de mascaras). */
	public static String removerFormatacao(String texto) {
		// Letters with accents and non-ASCII digits survive. Example: "123.456-7/A" gives
		// "1234567A".
		return texto == null ? null : texto.replaceAll("[^\\p{L}\\p{N}]", "");
	}

	public static String removerZeroAEsquerda(String texto) {
		// "00120" gives "120", and "000" gives an empty string.
		return texto == null ? null : texto.replaceFirst("^0+", "");
	}

	/**
	 * @param manterUmZero quando o texto so tem zeros, devolve "0" em vez de vazio
	 */
	public static String removerZeroAEsquerda(String texto, boolean manterUmZero) {
		String semZeros = removerZeroAEsquerda(texto);
		// The isEmpty check keeps "" as "", so only input made entirely of zeros becomes "0".
		if (manterUmZero && semZeros != null && semZeros.isEmpty() && !texto.isEmpty()) {
			return "0";
		}
		return semZeros;
	}

	/** Corta o texto no tamanho dado. */
	public static String truncar(String texto, int tamanho) {
		if (texto == null || texto.length() <= tamanho) {
			return texto;
		}
		return texto.substring(0, tamanho);
	}

	/** Completa o texto a esquerda com o preenchimento ate o tamanho; mais longo, fica com os ultimos caracteres. */
	public static String alinhaDireitaTruncado(String texto, int tamanho, String preenchimento) {
		String valor = texto == null ? "" : texto;
		if (valor.length() > tamanho) {
			// The rightmost characters are kept: ("1234567", 5, "0") gives "34567".
			return valor.substring(valor.length() - tamanho);
		}
		StringBuilder sb = new StringBuilder();
		while (sb.length() + valor.length() < tamanho) {
			sb.append(preenchimento);
		}
		// A multi-character fill is cut to fit: ("7", 4, "ab") gives "aba7".
		return sb.substring(0, tamanho - valor.length()) + valor;
	}

	/** Completa o texto a direita com o preenchimento ate o tamanho; mais longo, fica com os primeiros caracteres. */
	public static String alinhaEsquerdaTruncado(String texto, int tamanho, String preenchimento) {
		String valor = texto == null ? "" : texto;
		if (valor.length() > tamanho) {
			return valor.substring(0, tamanho);
		}
		StringBuilder sb = new StringBuilder(valor);
		while (sb.length() < tamanho) {
			sb.append(preenchimento);
		}
		// ("7", 4, "ab") gives "7aba".
		return sb.substring(0, tamanho);
	}

	public static String garantirCaractereFim(String texto, char caractere) {
		if (texto == null || texto.isEmpty() || texto.charAt(texto.length() - 1) == caractere) {
			return texto;
		}
		return texto + caractere;
	}

	public static boolean validarEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/** Todos os e-mails da lista, separados pelo separador dado, tem de ser validos. */
	public static boolean validarListaEmails(String lista, String separador) {
		if (lista == null || lista.trim().isEmpty()) {
			return false;
		}
		for (String email : lista.split(Pattern.quote(separador), -1)) {
			if (!validarEmail(email)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Junta os itens nao vazios com o separador.
	 *
	 * @param semRepeticao deixa de fora os itens repetidos
	 */
	public static String merge(List<String> itens, String separador, boolean semRepeticao) {
		if (itens == null) {
			return "";
		}
		List<String> valores = new ArrayList<String>();
		for (String item : itens) {
			// Duplicates are detected on trimmed values, and the first occurrence keeps its
			// position.
			if (item != null && !item.trim().isEmpty() && !(semRepeticao && valores.contains(item.trim()))) {
				valores.add(item.trim());
			}
		}
		return String.join(separador, valores);
	}

	/** As linhas do texto, sem os espacos das pontas, menos as vazias. */
	public static String[] retornarLinhasNaoVaziasTrim(String texto) {
		List<String> linhas = new ArrayList<String>();
		if (texto != null) {
			// Handles CRLF, LF and a lone CR as line ends.
			for (String linha : texto.split("\\r?\\n|\\r")) {
				if (!linha.trim().isEmpty()) {
					linhas.add(linha.trim());
				}
			}
		}
		return linhas.toArray(new String[linhas.size()]);
	}

	/** As partes nao vazias do texto separado pelo separador (literal), sem repeticao e na ordem. */
	public static Set<String> splitTextoEmConjunto(String texto, String separador) {
		Set<String> conjunto = new LinkedHashSet<String>();
		if (texto != null) {
			// Parts are not trimmed, so " a" and "a" are kept as distinct entries.
			for (String parte : texto.split(Pattern.quote(separador))) {
				if (!parte.isEmpty()) {
					conjunto.add(parte);
				}
			}
		}
		return conjunto;
	}

	/**
	 * Reescreve cada linha delimitada com campos de tamanho fixo. Cada formato comeca pelo tipo do registro (primeiro
	 * campo da linha) seguido do tamanho de cada campo seguinte; o sufixo "n" indica campo numerico, completado com
	 * zeros a esquerda, os demais sao completados com espacos a direita. Campos maiores sao cortados. Linhas sem
	 * formato ficam como estao.
	 */
	public static String transformarTamanhoFixo(String texto, String delimitador, String delimitadorRegex,
			String[] formatoItens) {
		if (texto == null) {
			return null;
		}
		// The first CRLF decides the break style, and every output line uses that one style.
		String quebra = texto.contains("\r\n") ? "\r\n" : "\n";
		StringBuilder saida = new StringBuilder();
		// The -1 keeps a trailing empty line, so a final line break in the input is reproduced.
		for (String linha : texto.split("\\r?\\n", -1)) {
			String[] campos = linha.split(delimitadorRegex, -1);
			String[] formato = null;
			// There is no break here: when two formats share a record type, the last one wins.
			for (String f : formatoItens) {
				String[] partes = f.split(delimitadorRegex);
				if (partes[0].equals(campos[0])) {
					formato = partes;
				}
			}
			if (formato == null) {
				saida.append(linha);
			} else {
				StringBuilder nova = new StringBuilder(campos[0]);
				for (int i = 1; i < formato.length; i++) {
					String valor = i < campos.length ? campos[i] : "";
					boolean numerico = formato[i].endsWith("n");
					// "10n" means numeric width 10, and "30" means text width 30. A width that is
					// not a number throws NumberFormatException.
					int tamanho = Integer.parseInt(numerico ? formato[i].substring(0, formato[i].length() - 1) : formato[i]);
					// Examples: "45" with "5n" gives "00045", and "AB" with "4" gives "AB  ".
					// Missing fields are filled as empty.
					nova.append(delimitador).append(numerico ? alinhaDireitaTruncado(valor, tamanho, "0")
							: String.format("%-" + tamanho + "s", truncar(valor, tamanho)));
				}
				// A trailing delimiter after the formatted fields is kept; any other extra fields
				// are dropped.
				if (campos.length > formato.length && campos[campos.length - 1].isEmpty()) {
					nova.append(delimitador);
				}
				saida.append(nova);
			}
			saida.append(quebra);
		}
		// Every line, including the last, had a break appended, so the final one is removed here.
		// The split always yields at least one line.
		saida.setLength(saida.length() - quebra.length());
		return saida.toString();
	}
}
