/*
 * Looks up a print `Finishings` constant from text and turns a `Finishings` value back into a
 * staple keyword. The lookup first compares the text exactly against the `toString()` of each
 * `Finishings` constant, read by reflection. If none matches, it accepts two staple names in any
 * letter case. The reverse conversion always yields one of three keywords and logs it at debug
 * level.
 */
package br.com.zenmeren.me.util.converter;

import br.com.zenmeren.me.impressao.ServicoImpressaoComPreImpressao;

import java.lang.reflect.Field;

import javax.print.attribute.standard.Finishings;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class FinishingsConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServicoImpressaoComPreImpressao.class);
    
    public static final String STAPLE_TOP_LEFT = "STAPLE_TOP_LEFT";
    public static final String STAPLE_TOP_RIGHT = "STAPLE_TOP_RIGHT";
    public static final String STAPLE_OFF = "OFF";
    public static final String LEFT_TOP = "TOPLEFT";
    public static final String RIGHT_TOP = "TOPRIGHT";

    private FinishingsConverter() {
    }

    /**
     * Returns null for null, empty or whitespace-only text, and also when no constant or fallback
     * name matches.
     */
    public static Finishings convertStringFinishing(String finishing) {
        if (StringUtils.isNotBlank(finishing)) {
            // `getDeclaredFields` also returns non-public members, so the loop turns on
            // accessibility before reading each field.
            for (Field declaredField : Finishings.class.getDeclaredFields()) {
                declaredField.setAccessible(true);
                // Only fields typed `Finishings` are the constants; other fields of the class are
                // skipped before `get(null)` is tried on them.
                if (declaredField.getType().equals(Finishings.class)) {
                    try {
                        Finishings finishings = getFinishings(finishing, declaredField);
                        if (finishings != null) {
                            return finishings;
                        }
                    } catch (IllegalAccessException e) {
                        // A failed read stops the whole search with null; it does not move on to
                        // the remaining fields or to the fallback names.
                        return null;
                    }
                }
            }
            // Reached only when no constant's `toString()` equals the text exactly.
            return convertToStringFinishing(finishing);
        }
        return null;
    }

    private static Finishings getFinishings(String finishing, Field declaredField) throws IllegalAccessException {
        Finishings finishings = (Finishings) declaredField.get(null);
        if (finishing.equals(finishings.toString())) {
            return finishings;
        }
        return null;
    }

    private static Finishings convertToStringFinishing(String finishing) {
        if (StringUtils.equalsIgnoreCase(STAPLE_TOP_LEFT, finishing)) {
            return Finishings.STAPLE_TOP_LEFT;
        } else if (StringUtils.equalsIgnoreCase(STAPLE_TOP_RIGHT, finishing)) {
            return Finishings.STAPLE_TOP_RIGHT;
        }
        return null;
    }

    /**
     * Maps null or any finishing other than the two top staples to `OFF`; for example,
     * `STAPLE_TOP_RIGHT` gives `TOPRIGHT`.
     */
    public static String convertFinishingsStringPJL(Finishings finishings) {
        String staple = STAPLE_OFF;
        if (finishings != null) {
            if (Finishings.STAPLE_TOP_LEFT.equals(finishings)) {
                staple = LEFT_TOP;
            } else if (Finishings.STAPLE_TOP_RIGHT.equals(finishings)) {
                staple = RIGHT_TOP;
            }
        }
        LOGGER.debug("Valor conversão staple: {}", staple);
        return staple;
    }
}
