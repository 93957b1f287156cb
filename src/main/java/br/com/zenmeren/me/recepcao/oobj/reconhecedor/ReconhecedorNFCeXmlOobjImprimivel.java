/*
 * Shared singleton recogniser for printable NFC-e batch file names, built by passing its regular
 * expression to the base class.
 */
package br.com.zenmeren.me.recepcao.oobj.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorNFCeXmlOobjImprimivel extends ReconhecedorDeDocumento {
    /**
     * Example: "lotenfce-42.xml" matches, with 1 to 15 digits.
     */
    public static final String PATTERN_ENTRADA = "lotenfce-[0-9]{1,15}\\.xml";

    private static final ReconhecedorNFCeXmlOobjImprimivel INSTANCE = new ReconhecedorNFCeXmlOobjImprimivel();

    private ReconhecedorNFCeXmlOobjImprimivel() {
        super(PATTERN_ENTRADA);
    }

    public static ReconhecedorNFCeXmlOobjImprimivel getInstance() {
        return INSTANCE;
    }
}
