/*
 * Specializes the Micros TXT converter inherited from the NFC-e one for the NF-e model. It reports
 * NFE as its model and claims a message only when the parent recognizes it and the NF-e
 * configuration check passes. Its 3.10 and 4.00 pre-converter chains come from the parent's
 * by-model helpers, called with NFE.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;

import java.util.List;

import org.dom4j.Element;

/**
 * Conversor de mensagens de NF-e enviadas pelo Micros, no formato TXT.<br />
 */
public class ConversorEnvioNFeMicros extends ConversorEnvioNFCeMicros {

    /**
     * Single shared converter, created on the first getInstance call.
     */
    private static ConversorEnvioNFeMicros instance = null;

    protected ConversorEnvioNFeMicros(Element xconv) {
        super(xconv);
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFE;
    }

    /**
     * The first call's xconv builds the instance, and later calls return that same instance
     * whatever argument they pass.
     */
    public static ConversorEnvioNFeMicros getInstance(Element xconv) {
        if (instance == null) {
            synchronized (ConversorEnvioNFeMicros.class) {
                if (instance == null) {
                    instance = new ConversorEnvioNFeMicros(xconv);
                }
            }
        }

        return instance;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        // Both checks must pass, so a TXT message the NFC-e converter accepts is taken here only
        // when it is configured for NF-e.
        return super.reconhece(msg) && isConfigNFe(msg);
    }

    @Override
    protected List<PreConversor> getPreConversores3_10() {
        return getPreConversores3_10ByModelo(MODELO_ME.NFE);
    }

    @Override
    protected List<PreConversor> getPreConversores4_00() {
        return getPreConversores4_00ByModelo(MODELO_ME.NFE);
    }
}
