package br.com.zenmeren.model.xml.wrapper.support;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Preenche a data e hora de recebimento (dhRecbto) de um grupo de retorno XMLBeans de qualquer versao: nas
 * versoes antigas o campo e um xs:dateTime (Calendar), nas novas um texto com o fuso (AAAA-MM-DDThh:mm:ssTZD).
 */
public final class DataRecebimentoSetterUtil {

	private static final String SETTER = "setDhRecbto";

	private DataRecebimentoSetterUtil() {
	}

	/** Com o fuso horario desta maquina. */
	public static void setDhRecebimento(Object inf, Class<?> classe, Date dhRecebimento) {
		setDhRecebimento(inf, classe, dhRecebimento, null);
	}

	/**
	 * @param fuso deslocamento do fuso ("-03:00") que segue a hora guardada (a hora local, sem fuso, como o
	 *            dhRecbto lido do retorno); vazio, o desta maquina
	 */
	public static void setDhRecebimento(Object inf, Class<?> classe, Date dhRecebimento, String fuso) {
		// A null target or date does nothing, without checking that the class has the setter.
		if (inf == null || dhRecebimento == null) {
			return;
		}
		try {
			// Only public setDhRecbto methods with one parameter count. The first String or
			// Calendar one found is used, and the order of getMethods is not defined.
			for (Method m : classe.getMethods()) {
				if (!SETTER.equals(m.getName()) || m.getParameterTypes().length != 1) {
					continue;
				}
				Class<?> tipo = m.getParameterTypes()[0];
				if (tipo == String.class) {
					m.invoke(inf, formatar(dhRecebimento, fuso));
					return;
				}
				if (tipo == Calendar.class) {
					Calendar cal = Calendar.getInstance(StringUtils.isBlank(fuso) ? TimeZone.getDefault()
							: TimeZone.getTimeZone("GMT" + fuso.trim()));
					long t = dhRecebimento.getTime();
					// Keeps the local wall-clock time in the target zone. Example: 10:00 here at
					// -03:00 is 13:00 UTC; with fuso "-02:00" this gives 13:00 - 3h + 2h = 12:00
					// UTC, which reads 10:00 at -02:00.
					cal.setTimeInMillis(t + TimeZone.getDefault().getOffset(t) - cal.getTimeZone().getOffset(t));
					m.invoke(inf, cal);
					return;
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Falha ao preencher dhRecbto em " + classe.getName(), e);
		}
		// Reached only when no setter took a String or a Calendar.
		throw new IllegalArgumentException("Classe sem dhRecbto: " + classe.getName());
	}

	private static String formatar(Date data, String fuso) {
		SimpleDateFormat sdf;
		if (StringUtils.isBlank(fuso)) {
			// Without fuso, XXX prints this machine's offset, e.g. "2020-01-02T10:00:00-03:00".
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			// The hour is formatted in this machine's zone and the fuso is appended as text,
			// unchecked, so the wall-clock time is kept under the given offset.
			return sdf.format(data) + fuso.trim();
		}
		return sdf.format(data);
	}
}
