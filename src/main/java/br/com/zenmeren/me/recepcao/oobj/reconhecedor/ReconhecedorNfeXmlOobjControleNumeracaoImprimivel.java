/*
 * Shared singleton recogniser for printable NF-e numbering-control batch file names; its regular
 * expression goes to the base class constructor.
 */
package br.com.zenmeren.me.recepcao.oobj.reconhecedor;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorNfeXmlOobjControleNumeracaoImprimivel extends ReconhecedorDeDocumento {
    /**
     * Example: "lote-ctrl-42.xml" fits, with 1 to 15 digits.
     */
    public static final String PATTERN_ENTRADA = "lote-ctrl-[0-9]{1,15}\\.xml";

    private static final ReconhecedorNfeXmlOobjControleNumeracaoImprimivel INSTANCE = new ReconhecedorNfeXmlOobjControleNumeracaoImprimivel();

    private ReconhecedorNfeXmlOobjControleNumeracaoImprimivel() {
        super(PATTERN_ENTRADA);
    }

    public static ReconhecedorNfeXmlOobjControleNumeracaoImprimivel getInstance() {
        return INSTANCE;
    }
}
