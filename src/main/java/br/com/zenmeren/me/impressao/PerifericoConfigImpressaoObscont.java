package br.com.zenmeren.me.impressao;

import br.com.zenmeren.util.KeyedConfig;

import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Configuração de impressão periférica separada pelo valor de IMPRESSORA (obsCont).
 */
@ThreadSafe
public class PerifericoConfigImpressaoObscont extends PerifericoConfigImpressao {

    private static final Map<String, PerifericoConfigImpressaoObscont> INSTANCES = new ConcurrentHashMap<>();

    private final String obsContSelector;
    private final String obsConsKey;

    private PerifericoConfigImpressaoObscont(String obsCons) {
        this.obsContSelector = obsCons;
        // The key is normalized, but the selector keeps the raw value, so two instances can match
        // only one exact IMPRESSORA value even if they differ just in spacing or punctuation.
        this.obsConsKey = getObsContKey(obsCons);
    }

    /**
     * Retorna uma instância "singleton" do tipo de configuração. Por usar um {@code Map} como cache, é "thread-safe".
     * 
     * @param obsCont identificador do contexto.
     * @return instância associada com o identificador.
     * 
     * @see #getMessageSelector()
     * @see #getKey(KeyedConfig.ConfigKey)
     */
    public static PerifericoConfigImpressaoObscont getInstance(String obsCont) {
        String obsContKey = getObsContKey(obsCont);
        
        // Double-checked under the class lock, so only one instance is ever stored per normalized
        // key; putIfAbsent keeps the first if one races in.
        if (!INSTANCES.containsKey(obsContKey)) {
            synchronized (PerifericoConfigImpressaoObscont.class) {
                if (!INSTANCES.containsKey(obsContKey)) {
                    INSTANCES.putIfAbsent(obsContKey, new PerifericoConfigImpressaoObscont(obsCont));
                }
            }
        }

        return INSTANCES.get(obsContKey);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getKey(KeyedConfig.ConfigKey key) {
        // For example, obsCont "caixa-01" reads keys such as IMPRESSORA_NORMAL_OBSCONT_CAIXA01.
        return MessageFormat.format("{0}_OBSCONT_{1}", key, obsConsKey);
    }

    /**
     * O seletor restringe as mensagens às que têm {@code IMPRESSORA = '<obsCont>'}.
     */
    public String getMessageSelector() {
        // In MessageFormat doubled quotes produce one literal quote, giving IMPRESSORA =
        // 'caixa-01'. A quote inside obsCont is not escaped.
        return MessageFormat.format("IMPRESSORA = \'\'{0}\'\'", obsContSelector);
    }

    private static String getObsContKey(String obsCons) {
        // Removes spaces, underscores, hyphens and dots, then uppercases, so "Caixa 01",
        // "caixa_01" and "CAIXA.01" all map to CAIXA01. A null obsCont throws
        // NullPointerException.
        return obsCons.replaceAll("[ _\\-.]", "").toUpperCase();
    }

}
