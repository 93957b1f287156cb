/*
 * Converts NF-e emission messages that arrive as JSON from Micros or from the Cielo POS. reconhece
 * accepts a message when either recognizer matches and the NF-e configuration check passes. Each
 * pre-converter list puts a JSON-to-Micros-TXT step first and then the NF-e chain from the
 * parent's by-model helpers, so every later step receives TXT. One shared instance comes from
 * getInstance.
 */
package br.com.zenmeren.me.recepcao.micros;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCielo;
import br.com.zenmeren.me.recepcao.micros.reconhecedor.ReconhecedorMicrosJSON;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Conversor de mensagens de NF-e enviadas pelo Micros ou pelo POS Cielo no formato JSON.<br />
 */
public class ConversorEnvioNFeMicrosJson extends ConversorEnvioNFCeMicrosJson {

    private static ConversorEnvioNFeMicrosJson instance = null;

    protected ConversorEnvioNFeMicrosJson(Element xconv) {
        super(xconv);
    }

    @Override
    public MODELO_ME getModelo() {
        return MODELO_ME.NFE;
    }

    /**
     * The xconv of the first call builds the single instance, and later calls get that instance
     * back unchanged.
     */
    public static ConversorEnvioNFeMicrosJson getInstance(Element xconv) {
        if (instance == null) {
            synchronized (ConversorEnvioNFeMicrosJson.class) {
                if (instance == null) {
                    instance = new ConversorEnvioNFeMicrosJson(xconv);
                }
            }
        }

        return instance;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        // Either source format is enough, but in both cases the message must also be configured
        // for NF-e.
        return (ReconhecedorMicrosJSON.getInstance().reconhece(msg) || ReconhecedorPOSCielo.getInstance().reconhece(msg))
                && isConfigNFe(msg);
    }

    @Override
    protected List<PreConversor> getPreConversores3_10() {
        List<PreConversor> listPreConv = new ArrayList<>();
        // The false argument turns off validation before conversion for this step. It must come
        // first in the list because it produces the TXT that the remaining steps read.
        listPreConv.add(new PreConversorEnvioNFCeMicrosJsonToTxtMicrosV3_10(MODELO_ME.NFE, false));
        listPreConv.addAll(getPreConversores3_10ByModelo(MODELO_ME.NFE));
        return listPreConv;
    }

    @Override
    protected List<PreConversor> getPreConversores4_00() {
        List<PreConversor> listPreConv = new ArrayList<>();
        // The 4.00 JSON step always passes false for validation to its parent, so it takes no
        // flag.
        listPreConv.add(new PreConversorEnvioNFCeMicrosJsonToTxtMicrosV4_00(MODELO_ME.NFE));
        listPreConv.addAll(getPreConversores4_00ByModelo(MODELO_ME.NFE));
        return listPreConv;
    }
}
