/*
 * Gives a peripheral print configuration scoped to one CNPJ and series. Instances are cached per
 * pair in a static map. getKey suffixes each config key with both values, and getMessageSelector
 * builds a filter on the same pair.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.util.KeyedConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuração de impressão periférica separada por CNPJ e série.
 */
public class PerifericoConfigImpressaoMultipla extends PerifericoConfigImpressao {

    private static final Map<String, PerifericoConfigImpressaoMultipla> INSTANCIAS = new HashMap<>(); 
    private final UCpfCnpj cnpj;
    private final Integer serie;

    private PerifericoConfigImpressaoMultipla(final UCpfCnpj cnpj, final Integer serie) {
        super();
        this.cnpj = cnpj;
        this.serie = serie;
    }

    public static PerifericoConfigImpressaoMultipla getInstance(final UCpfCnpj cnpj, final Integer serie) {
        // The cache key joins the two toString values directly; a null serie throws
        // NullPointerException here.
        final String chave = cnpj.toString() + serie.toString();
        if (INSTANCIAS.containsKey(chave)){
            return INSTANCIAS.get(chave);
        }
        PerifericoConfigImpressaoMultipla pci = new PerifericoConfigImpressaoMultipla(cnpj, serie);
        INSTANCIAS.put(chave, pci);
        return pci;
    }

    public String getMessageSelector() {
        // Example: serie 1 gives "cnpjEmit = '<digits>' AND serie = 1".
        return String.format("%s = '%s' AND %s = %d", "cnpjEmit", cnpj.getNoMask(), "serie", serie);
    }

    @Override
    public String getKey(KeyedConfig.ConfigKey key) {
        // MessageFormat formats serie as a number, so 1000 renders with the locale's grouping
        // separator, for example "1,000".
        return MessageFormat.format("{0}_{1}_{2}", key, cnpj.getNoMask(), serie);
    }
}
