package br.com.zenmeren.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formatos de data e hora dos leiautes fiscais.
 */
public enum DataFormato {

	/** Data e hora com o deslocamento do fuso, ex.: 2019-05-10T13:45:00-03:00 */
	_YYYY_MM_DD_T_HH_MM_SS_XXX("yyyy-MM-dd'T'HH:mm:ssXXX", "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}[+-]\\d{2}:\\d{2}");

	private final String padrao;
	private final String regex;

	private DataFormato(String padrao, String regex) {
		this.padrao = padrao;
		this.regex = regex;
	}

	public String format(Date data) {
		// A new SimpleDateFormat per call, because the class is not thread-safe and the enum
		// constant is shared.
		return data == null ? null : new SimpleDateFormat(padrao).format(data);
	}

	/** O formato em que o texto esta escrito (e que o le como data valida), ou null. */
	public static DataFormato determinarDataFormato(String data) {
		if (data == null) {
			return null;
		}
		for (DataFormato formato : values()) {
			// matches() needs the whole trimmed text to fit the shape. The strict parse then
			// rejects dates that fit it but do not exist, such as 2019-02-30.
			if (data.trim().matches(formato.regex)) {
				SimpleDateFormat sdf = new SimpleDateFormat(formato.padrao);
				sdf.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				if (sdf.parse(data.trim(), pos) != null && pos.getIndex() == data.trim().length()) {
					return formato;
				}
			}
		}
		return null;
	}
}
