package br.com.zenmeren.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Buscas e limpezas em textos.
 */
public class StringMethodsUtils {

	private StringMethodsUtils() {
	}

	/** O grupo dado da primeira ocorrencia da expressao no texto, ou null. */
	public static String find(String texto, String regex, int grupo) {
		if (texto == null) {
			return null;
		}
		// Compiled on each call. A group number beyond the pattern's groups throws
		// IndexOutOfBoundsException.
		Matcher m = Pattern.compile(regex).matcher(texto);
		return m.find() ? m.group(grupo) : null;
	}

	/** Tira os caracteres de controle C0 que o XML 1.0 nao aceita (todos menos tabulacao, LF e CR). */
	public static String removeInvalidC0ControlCharacters(String texto) {
		return texto == null ? null : texto.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
	}
}
