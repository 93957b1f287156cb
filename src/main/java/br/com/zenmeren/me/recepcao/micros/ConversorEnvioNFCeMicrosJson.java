/*
 * NFC-e converter for JSON input, shared through a lazily created singleton built from the first
 * xconv passed to getInstance. It accepts a message when either the MICROS JSON recognizer or the
 * POS Cielo recognizer accepts it and its config does not name an NF-e model, so a blank, missing
 * or unknown model still counts as NFC-e. Each version chain puts a JSON-to-MICROS-text step in
 * front of the shared NFC-e chain.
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
 * Conversor de envio (não assinado) para NFC-e.
 * Entrada: JSON de NFC-e (padrão Micros JSON ou POS Cielo).
 */
public class ConversorEnvioNFCeMicrosJson extends AbstractConversorEnvioNFeNFCeMicros {
    private static ConversorEnvioNFCeMicrosJson instance = null;

    protected ConversorEnvioNFCeMicrosJson(Element xconv) {
        super(xconv,"tpcustom-microsjson");
    }

    public static ConversorEnvioNFCeMicrosJson getInstance(Element xconv) {
        if (instance == null) {
            synchronized (ConversorEnvioNFCeMicrosJson.class) {
                if (instance == null) {
                    instance = new ConversorEnvioNFCeMicrosJson(xconv);
                }
            }
        }

        return instance;
    }

    @Override
    public String getPadraoEntradaDefault() {
        return ReconhecedorMicrosJSON.getInstance().getPatternEntrada();
    }

    @Override
    public String identificarOriginador(EMensagemCrua msg) {
        return null; // Não há como identificar o originador neste JSON
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        // The parentheses make the two recognizers alternatives, with the config check required in
        // either case.
        return (ReconhecedorMicrosJSON.getInstance().reconhece(msg)
                    || ReconhecedorPOSCielo.getInstance().reconhece(msg))
                && isConfigNFCe(msg); // Checagem de configuracao feita em runtime para diferenciar entre os conversores de CFe e NFe/NFCe
    }

    @Override
    protected List<PreConversor> getPreConversores3_10() {
        List<PreConversor> listPreConv = new ArrayList<>();

        // Runs first so its MICROS text output feeds the four shared steps, which end in the SEFAZ
        // XML normalizer, making five steps in all.
        listPreConv.add(new PreConversorEnvioNFCeMicrosJsonToTxtMicrosV3_10(MODELO_ME.NFCE, false));
        listPreConv.addAll(getPreConversores3_10ByModelo(MODELO_ME.NFCE));

        return listPreConv;
    }

    @Override
    protected List<PreConversor> getPreConversores4_00() {
        List<PreConversor> listPreConv = new ArrayList<>();

        // The 4.00 JSON step takes only the model, unlike the 3.10 one.
        listPreConv.add(new PreConversorEnvioNFCeMicrosJsonToTxtMicrosV4_00(MODELO_ME.NFCE));
        listPreConv.addAll(getPreConversores4_00ByModelo(MODELO_ME.NFCE));

        return listPreConv;
    }
}
