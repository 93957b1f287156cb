/*
 * Singleton recognizer for files named like bema-123.txt (bema-, 1 to 15 digits, .txt). The regex
 * is handed to the base recognizer.
 */
package br.com.zenmeren.me.recepcao.bematech;

import br.com.zenmeren.me.recepcao.reconhecedor.ReconhecedorDeDocumento;

public class ReconhecedorBematech extends ReconhecedorDeDocumento {

    public static final String PATTERN_ENTRADA = "bema-[0-9]{1,15}\\.txt";
    private static ReconhecedorBematech instance = null;

    /**
     * The instance is built on the first call, and later calls return that same object.
     */
    public static ReconhecedorBematech getInstance() {
        if (instance == null) {
            instance = new ReconhecedorBematech();
        }
        return instance;
    }

    private ReconhecedorBematech() {
        super(PATTERN_ENTRADA);
    }
}
