/*
 * Shared singleton recogniser for printable NFC-e numbering-control batch file names; its regular
 * expression goes to the base class constructor.
 */
package br.com.zenmeren.me.recepcao.oobj.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorNfceXmlOobjControleNumeracaoImprimivel extends ReconhecedorDeDocumento {
    /**
     * Example: "lotenfce-ctrl-42.xml" fits, with 1 to 15 digits.
     */
    public static final String PATTERN_ENTRADA = "lotenfce-ctrl-[0-9]{1,15}\\.xml";

    private static final ReconhecedorNfceXmlOobjControleNumeracaoImprimivel INSTANCE = new ReconhecedorNfceXmlOobjControleNumeracaoImprimivel();

    private ReconhecedorNfceXmlOobjControleNumeracaoImprimivel() {
        super(PATTERN_ENTRADA);
    }

    public static ReconhecedorNfceXmlOobjControleNumeracaoImprimivel getInstance() {
        return INSTANCE;
    }
}
