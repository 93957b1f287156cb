package br.com.zenmeren.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Conversoes de data e hora nos formatos dos leiautes fiscais.
 */
public class Data {

	private static final String XML_SEM_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss";
	private static final String XML_COM_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssXXX";
	private static final String PADRAO_SEFAZ = "yyyy-MM-dd";

	/** Formatos aceitos por asDate, do mais ao menos especifico. */
	private static final String[] FORMATOS_ASDATE = { XML_COM_TIMEZONE, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", XML_SEM_TIMEZONE, "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "dd/MM/yyyy HH:mm:ss",
			"dd/MM/yyyy", PADRAO_SEFAZ, "yyyyMMdd" };

	private Data() {
	}

	public static String formatar(Date data, String formato) {
		// A new SimpleDateFormat on each call, because one instance must not be shared between
		// threads.
		return data == null ? null : new SimpleDateFormat(formato).format(data);
	}

	private static String formatar(Date data, String formato, TimeZone tz) {
		if (data == null) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(formato);
		sdf.setTimeZone(tz);
		return sdf.format(data);
	}

	/** Le o texto no formato dado; null para texto vazio. */
	public static Date parse(String data, String formato) throws ParseException {
		if (data == null || data.trim().isEmpty()) {
			return null;
		}
		// Lenient, and it stops at the first character it cannot read, so trailing text is
		// ignored.
		return new SimpleDateFormat(formato).parse(data.trim());
	}

	/** Como {@link #parse(String, String)}, mas uma data fora do formato lanca IllegalArgumentException. */
	public static Date toDate(String data, String formato) {
		try {
			return parse(data, formato);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Data '" + data + "' fora do formato " + formato, e);
		}
	}

	public static Date parseData(String data, String formato) {
		return toDate(data, formato);
	}

	/** Reescreve a data de um formato em outro. */
	public static String converter(String data, String formatoOrigem, String formatoDestino) {
		return formatar(toDate(data, formatoOrigem), formatoDestino);
	}

	public static Date asDate(Calendar calendar) {
		return calendar == null ? null : calendar.getTime();
	}

	/**
	 * Le uma data em qualquer dos formatos usados nos arquivos e leiautes (xsd:dateTime com ou sem fuso, AAAA-MM-DD,
	 * AAAAMMDDHHMMSS do CF-e, DD/MM/AAAA). O fuso, quando escrito, e respeitado. Texto vazio da null.
	 */
	public static Date asDate(String data) {
		if (data == null || data.trim().isEmpty()) {
			return null;
		}
		String valor = data.trim();
		if (valor.endsWith("Z")) {
			// A trailing Z is rewritten as +00:00 so that it matches the XXX patterns like any
			// other offset.
			valor = valor.substring(0, valor.length() - 1) + "+00:00";
		}
		for (String formato : FORMATOS_ASDATE) {
			SimpleDateFormat sdf = new SimpleDateFormat(formato);
			// Non-lenient, so 31/02/2024 fails instead of rolling over into March.
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(valor, pos);
			// Requiring the whole text stops a shorter pattern from accepting a prefix:
			// "10/05/2024 08:00:00" must not be read as dd/MM/yyyy.
			if (d != null && pos.getIndex() == valor.length()) {
				return d;
			}
		}
		// Text that no pattern reads throws instead of giving null.
		throw new IllegalArgumentException("Data em formato nao reconhecido: " + data);
	}

	/** Como {@link #asDate(String)}, mas texto vazio da a data e hora atual. */
	public static Date asDateDefault(String data) {
		return data == null || data.trim().isEmpty() ? new Date() : asDate(data);
	}

	/** Data xsd:dateTime; o fuso, quando escrito, e respeitado. */
	public static Date parseDataXml(String data) {
		return asDate(data);
	}

	/** A data de um xsd:dateTime ja lido pelo XMLBeans. */
	public static Date parseDataXml(Calendar data) {
		return asDate(data);
	}

	public static Date parseDataWithTimezone(String data) {
		return asDate(data);
	}

	/** Le a data e hora de um xsd:dateTime como hora local, desprezando o fuso escrito. */
	public static Date parseDataXmlWithNoTimezone(String data) {
		if (data == null || data.trim().isEmpty()) {
			return null;
		}
		String valor = data.trim();
		// Keeps only yyyy-MM-ddTHH:mm:ss, dropping milliseconds and the offset:
		// "2024-05-10T08:00:00-03:00" is read as 08:00 in this machine's zone.
		if (valor.length() > 19 && valor.charAt(10) == 'T') {
			valor = valor.substring(0, 19);
		}
		return asDate(valor);
	}

	public static Date parseDataWithNoTimezone(String data) {
		return parseDataXmlWithNoTimezone(data);
	}

	/** AAAA-MM-DD */
	public static String formatarPadraoSefaz(Date data) {
		return formatar(data, PADRAO_SEFAZ);
	}

	/** AAAA-MM-DDTHH:MM:SS, sem fuso, na hora desta maquina. */
	public static String formatarDataXmlRetorno(Date data) {
		return formatar(data, XML_SEM_TIMEZONE);
	}

	/** AAAA-MM-DDTHH:MM:SS, sem fuso, na hora local da UF. */
	public static String formatarDataXmlRetorno(Date data, UF uf) {
		return uf == null ? formatarDataXmlRetorno(data) : formatar(data, XML_SEM_TIMEZONE, uf.getTimezone());
	}

	/** AAAA-MM-DDTHH:MM:SS+HH:MM no fuso desta maquina. */
	public static String formatarDataWithTimezone(Date data) {
		return semZ(formatar(data, XML_COM_TIMEZONE));
	}

	/** O "XXX" escreve "Z" no fuso UTC, que os leiautes fiscais (TDateTimeUTC) nao aceitam: vira "+00:00". */
	private static String semZ(String data) {
		return data != null && data.endsWith("Z") ? data.substring(0, data.length() - 1) + "+00:00" : data;
	}

	public static String formatarDataXmlRetornoWithTimezone(Date data) {
		return formatarDataWithTimezone(data);
	}

	public static String formatarDataXmlRetornoWithTimezone(Date data, UF uf) {
		return uf == null ? formatarDataWithTimezone(data) : semZ(formatar(data, XML_COM_TIMEZONE, uf.getTimezone()));
	}

	public static String formatarDataXmlRetornoWithTimezone(Date data, TimeZone timezone) {
		return timezone == null ? formatarDataWithTimezone(data) : semZ(formatar(data, XML_COM_TIMEZONE, timezone));
	}

	public static String formatarDataAtualWithTimezone() {
		return formatarDataWithTimezone(new Date());
	}

	public static String getDataHoraAtual() {
		return formatarDataAtualWithTimezone();
	}

	/**
	 * Escreve a hora guardada (hora local, sem fuso) seguida do deslocamento dado, ex.: "-03:00". Sem deslocamento
	 * usa o desta maquina.
	 */
	public static String formatarDataComTimeZoneEspecifico(Date data, String timezone) {
		if (data == null) {
			return null;
		}
		if (timezone == null || timezone.trim().isEmpty()) {
			return formatarDataWithTimezone(data);
		}
		// The offset is appended, not applied: 10:00 with "+01:00" gives ...T10:00:00+01:00
		// whatever this machine's zone is.
		return formatar(data, XML_SEM_TIMEZONE) + timezone.trim();
	}

	/** Data e hora no fuso da UF, com o deslocamento. */
	public static String formatarTimezone(UF uf, Date data) {
		return formatarDataXmlRetornoWithTimezone(data, uf);
	}

	/** Le a data e hora; sem fuso escrito, ela e tomada como hora local da UF. */
	public static Date formatarTimezone(UF uf, String data) {
		if (data == null || data.trim().isEmpty()) {
			return null;
		}
		// When Timezone.getTimezone(data) is not null, or there is no UF, the text is read in this
		// machine's zone, honouring any written offset.
		if (uf == null || Timezone.getTimezone(data) != null) {
			return asDate(data);
		}
		String valor = data.trim();
		// Only these two patterns are read in the UF's zone; any other format falls through to
		// asDate.
		for (String formato : new String[] { XML_SEM_TIMEZONE, PADRAO_SEFAZ }) {
			SimpleDateFormat sdf = new SimpleDateFormat(formato);
			sdf.setTimeZone(uf.getTimezone());
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(valor, pos);
			if (d != null && pos.getIndex() == valor.length()) {
				return d;
			}
		}
		return asDate(data);
	}

	/** HH:MM:SS+HH:MM */
	public static String getHoraAtualComTimezone() {
		// In the UTC zone this writes Z, because semZ is not applied here.
		return formatar(new Date(), "HH:mm:ssXXX");
	}

	/** O deslocamento atual do fuso desta maquina, ex.: "-03:00". */
	public static String getTimeZoneLocal() {
		return Timezone.getTimezoneSistema();
	}

	public static Date primeiraHora(Date data) {
		if (data == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static Date ultimaHora(Date data) {
		if (data == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		return c.getTime();
	}

	public static Date getDataPrimeiraHora(Date data) {
		return primeiraHora(data);
	}

	public static Date getDataUltimaHora(Date data) {
		return ultimaHora(data);
	}

	public static Date getPrimeiroDiaDoAno(int ano) {
		Calendar c = Calendar.getInstance();
		// clear resets the time fields, so the result is midnight in this machine's zone.
		c.clear();
		c.set(ano, Calendar.JANUARY, 1);
		return c.getTime();
	}

	public static Date getUltimoDiaDoAno(int ano) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(ano, Calendar.DECEMBER, 31);
		// December 31 at 23:59:59.999 in this machine's zone.
		return ultimaHora(c.getTime());
	}

	/** Dias de calendario da primeira a segunda data. */
	public static long calculaDiasDiferencaEntreDatas(Date inicio, Date fim) {
		long diferenca = primeiraHora(fim).getTime() - primeiraHora(inicio).getTime();
		// Rounded, not truncated, because a daylight-saving change makes a day 23 or 25 hours: 23h
		// / 24h rounds to 1.
		return Math.round(diferenca / (double) TimeUnit.DAYS.toMillis(1));
	}

	public static double diferencaEntreDatasEmSegundos(Date inicio, Date fim) {
		// Includes fractions of a second, and is negative when fim is before inicio.
		return (fim.getTime() - inicio.getTime()) / 1000d;
	}
}
