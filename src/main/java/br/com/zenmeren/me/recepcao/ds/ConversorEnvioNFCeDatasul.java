/*
 * Datasul converter that reuses the whole ConversorEnvioNFeDatasul flow but changes three things.
 * It reports model NFCE, matches lotenfceds- file names and builds pre-converter chains bound to
 * NFCE versions.
 */
package br.com.zenmeren.me.recepcao.ds;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV3_10;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioNFCeDatasul extends ConversorEnvioNFeDatasul {

    /**
     * Matches an optional directory path with / or \ separators, then lotenfceds-, an id of 1 to
     * 44 characters, an optional -digits suffix and .xml. For example, in/lotenfceds-123-2.xml
     * matches.
     */
    public static final String PADRAO_MSG_LOTE_DS = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*lotenfceds-[0-9a-zA-z]{1,44}(-[0-9]+)?\\.xml";
    private static ConversorEnvioNFCeDatasul instance = null;

    protected ConversorEnvioNFCeDatasul(Element xconv) {
        super(xconv);
    }

    /**
     * Keeps its own static instance, separate from ConversorEnvioNFeDatasul's. xconv is used only
     * by the call that creates it and is ignored afterwards.
     */
    public static ConversorEnvioNFCeDatasul getInstance(Element xconv) {
        if (instance == null) {
            synchronized (ConversorEnvioNFCeDatasul.class) {
                if (instance == null) {
                    instance = new ConversorEnvioNFCeDatasul(xconv);
                }
            }
        }
        return instance;
    }

    @Override
    protected MODELO_ME getModeloSuportado() {
        return MODELO_ME.NFCE;
    }

    @Override
    public String getPadraoEntradaDefault() {
        return PADRAO_MSG_LOTE_DS;
    }

    @Override
    protected List<PreConversor> getPreConversores2_00() {
        return Collections.emptyList();
    }

    @Override
    protected List<PreConversor> getPreConversores3_00() {
        return Collections.emptyList();
    }

    @Override
    protected List<PreConversor> getPreConversores3_10() {
        // Two-step chain: the Datasul-to-SEFAZ conversion is listed first and the normalizer
        // second, both tied to NFCE 3.10.
        PreConversor preConv = new PreConversorEnvioNfeDatasulToXmlSefazV3_10(false, VERSAO_ME.NFCE_3_10);
        PreConversor preConvNorm = new PreConversorEnvioNfeXmlSefazNormalizerV3_10(MODELO_ME.NFCE);
        return Arrays.asList(preConv, preConvNorm);
    }

    @Override
    protected List<PreConversor> getPreConversores4_00() {
        // Same two-step order as 3.10, bound to NFCE 4.00.
        PreConversor preConv = new PreConversorEnvioNfeDatasulToXmlSefazV4_00(false, VERSAO_ME.NFCE_4_00);
        PreConversor preConvNorm = new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFCE);
        return Arrays.asList(preConv, preConvNorm);
    }
    
}
