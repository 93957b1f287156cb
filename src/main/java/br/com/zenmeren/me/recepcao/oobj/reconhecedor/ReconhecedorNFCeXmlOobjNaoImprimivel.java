/*
 * Shared singleton recogniser for non-printable NFC-e batch file names, built by passing its
 * regular expression to the base class.
 */
package br.com.zenmeren.me.recepcao.oobj.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorNFCeXmlOobjNaoImprimivel extends ReconhecedorDeDocumento {
    /**
     * Example: "lotenfce-42-noimp.xml" fits, with 1 to 15 digits.
     */
    public static final String PATTERN_ENTRADA = "lotenfce-[0-9]{1,15}-noimp\\.xml";

    private static final ReconhecedorNFCeXmlOobjNaoImprimivel INSTANCE = new ReconhecedorNFCeXmlOobjNaoImprimivel();

    private ReconhecedorNFCeXmlOobjNaoImprimivel() {
        super(PATTERN_ENTRADA);
    }

    public static ReconhecedorNFCeXmlOobjNaoImprimivel getInstance() {
        return INSTANCE;
    }
}
