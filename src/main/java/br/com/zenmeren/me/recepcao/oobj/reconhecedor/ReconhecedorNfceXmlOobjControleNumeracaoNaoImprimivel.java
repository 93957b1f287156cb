/*
 * Shared singleton recogniser for non-printable NFC-e numbering-control batch file names; its
 * regular expression goes to the base class constructor.
 */
package br.com.zenmeren.me.recepcao.oobj.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorNfceXmlOobjControleNumeracaoNaoImprimivel extends ReconhecedorDeDocumento {
    /**
     * Example: "lotenfce-ctrl-42-noimp.xml" fits, with 1 to 15 digits.
     */
    public static final String PATTERN_ENTRADA = "lotenfce-ctrl-[0-9]{1,15}-noimp\\.xml";

    private static final ReconhecedorNfceXmlOobjControleNumeracaoNaoImprimivel INSTANCE = new ReconhecedorNfceXmlOobjControleNumeracaoNaoImprimivel();

    private ReconhecedorNfceXmlOobjControleNumeracaoNaoImprimivel() {
        super(PATTERN_ENTRADA);
    }

    public static ReconhecedorNfceXmlOobjControleNumeracaoNaoImprimivel getInstance() {
        return INSTANCE;
    }
}
