package br.com.zenmeren.util;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deslocamento de fuso horario ("-03:00") das datas dos leiautes fiscais.
 */
public class Timezone {

	private static final Pattern OFFSET = Pattern.compile("(Z|[+-]\\d{2}:?\\d{2})$");

	private Timezone() {
	}

	/** O deslocamento escrito no fim de uma data/hora xsd:dateTime, ou null quando ela nao traz fuso. */
	public static String getTimezone(String dataHora) {
		if (dataHora == null) {
			return null;
		}
		String valor = dataHora.trim();
		// A plain date "yyyy-MM-dd" has no offset. Searching only after it keeps the date's dashes
		// out of the match.
		if (valor.length() <= 10) {
			return null;
		}
		Matcher m = OFFSET.matcher(valor.substring(10));
		if (!m.find()) {
			return null;
		}
		String offset = m.group(1);
		if ("Z".equals(offset)) {
			return "+00:00";
		}
		// "-0300" becomes "-03:00"; an offset that already has a colon is returned unchanged.
		return offset.indexOf(':') < 0 ? offset.substring(0, 3) + ":" + offset.substring(3) : offset;
	}

	/** O deslocamento da data/hora ou, quando ela nao traz fuso, o da UF. */
	public static String getTimezone(String dataHora, UF uf) {
		String timezone = getTimezone(dataHora);
		if (timezone == null && uf != null) {
			timezone = uf.getOffSetTimeZoneFormatado();
		}
		return timezone;
	}

	public static String getTimezone(Calendar calendar) {
		if (calendar == null) {
			return null;
		}
		return formatar(calendar.getTimeZone(), calendar.getTimeInMillis());
	}

	/** O deslocamento atual do fuso desta maquina. */
	public static String getTimezoneSistema() {
		return formatar(TimeZone.getDefault(), System.currentTimeMillis());
	}

	static String formatar(TimeZone tz, long instante) {
		// An offset of -10800000 ms is -180 minutes, which gives "-03:00".
		int minutos = tz.getOffset(instante) / 60000;
		// The sign is taken before abs, so -30 minutes gives "-00:30" and not "+00:30".
		char sinal = minutos < 0 ? '-' : '+';
		minutos = Math.abs(minutos);
		return String.format("%c%02d:%02d", sinal, minutos / 60, minutos % 60);
	}
}
