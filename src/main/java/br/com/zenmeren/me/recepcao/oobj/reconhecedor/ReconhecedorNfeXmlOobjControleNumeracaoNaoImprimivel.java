/*
 * Shared singleton recogniser for non-printable NF-e numbering-control batch file names; its
 * regular expression goes to the base class constructor.
 */
package br.com.zenmeren.me.recepcao.oobj.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorNfeXmlOobjControleNumeracaoNaoImprimivel extends ReconhecedorDeDocumento {
    /**
     * Example: "lote-ctrl-42-noimp.xml" fits, with 1 to 15 digits.
     */
    public static final String PATTERN_ENTRADA = "lote-ctrl-[0-9]{1,15}-noimp\\.xml";

    private static final ReconhecedorNfeXmlOobjControleNumeracaoNaoImprimivel INSTANCE = new ReconhecedorNfeXmlOobjControleNumeracaoNaoImprimivel();

    private ReconhecedorNfeXmlOobjControleNumeracaoNaoImprimivel() {
        super(PATTERN_ENTRADA);
    }

    public static ReconhecedorNfeXmlOobjControleNumeracaoNaoImprimivel getInstance() {
        return INSTANCE;
    }
}
