/*
 * Helpers for filling reply objects: setter wrappers hand a value to a Consumer with null or blank
 * handling, regex extractors pull state and federal tax amounts from free text, and static
 * formatters build timestamp strings. No state is shared beyond the logger and the zero constants,
 * so calls can come in any order.
 */
package br.com.zenmeren.me.retorno.sovos.json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Funcoes auxiliares para compor o JSON de retorno da Sovos
 */
public class JsonSovosRetornoLoteUtil {
    private static final Logger LOG = Logger.getLogger(JsonSovosRetornoLoteUtil.class);

    private static final Double ZERO_DOUBLE = 0d;
    private static final String ZERO_STRING = "0";

    /**
     * Calls the setter only when campo has non-whitespace text; null, empty or blank input leaves
     * the target unchanged.
     */
    protected void setAttributeIfNotBlank(String campo, Consumer<String> setter) {
        if (StringUtils.isNotBlank(campo)) {
            setter.accept(campo);
        }
    }

    /**
     * Null becomes "0"; an empty or blank string is passed through as is, since only null is
     * checked.
     */
    protected void setValueOrZero(String valor, Consumer<String> setter) {
        if (valor != null) {
            setter.accept(valor);
        } else {
            setter.accept(ZERO_STRING);
        }
    }

    /**
     * Null becomes 0.0; other text goes through Double.parseDouble, so "12.5" yields 12.5 while ""
     * or "12,5" throws NumberFormatException.
     */
    protected void setZeroIfNull(String valor, Consumer<Double> setter) {
        if (valor != null) {
            setter.accept(Double.parseDouble(valor));
        } else {
            setter.accept(ZERO_DOUBLE);
        }
    }

    /** Extrai de infCpl o valor "R$ x,xx Est." no formato com ponto decimal, ou "" se nao houver. */
    protected String getImpostosEstaduais(String infCpl) {
        // R$ must sit directly before the digits: "R$12,34 Est." yields "12.34", while "R$ 12,34
        // Est." or "R$1.234,56 Est." find no match and give "". Only the first match counts, and a
        // null infCpl throws.
        Pattern padrao = Pattern.compile("(R\\$)([0-9]*\\,[0-9]{2})( Est.)");
        Matcher matcher = padrao.matcher(infCpl);

        if (matcher.find()) {
            return matcher.group(2).replace(",", ".");
        }

        return "";
    }

    /** Extrai de infCpl o valor "R$ x,xx Fed." no formato com ponto decimal, ou "" se nao houver. */
    protected String getImpostosFederais(String infCpl) {
        Pattern padrao = Pattern.compile("(R\\$)([0-9]*\\,[0-9]{2})( Fed.)");
        Matcher matcher = padrao.matcher(infCpl);

        if (matcher.find()) {
            return matcher.group(2).replace(",", ".");
        }

        return "";
    }

    public static String adicionarMascaraTimestamp(String data) {
        Pattern p = Pattern.compile("\\d{14}");

        // Only exactly 14 digits are reshaped: "12345678901234" becomes "1234-56-78 90:12:34";
        // anything else is logged and returned unchanged, and null throws.
        if (p.matcher(data).matches()) {
            return data.substring(0, 4) + "-" + data.substring(4, 6) + "-" + data.substring(6, 8) + " "
                    + data.substring(8, 10) + ":" + data.substring(10, 12) + ":" + data.substring(12);
        } else {
            LOG.error("O timeStamp de cancelamento presente no retorno nao esta no padrao.");
        }

        return data;
    }

    public static String formatarData(Date data) {
        // Creating the formatter per call keeps the non-thread-safe SimpleDateFormat unshared
        // between threads; output uses the JVM default time zone and carries no offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(data);
    }
}
