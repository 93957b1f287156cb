/*
 * Decides whether a raw message matches a file-name pattern that may sit under any number of
 * folder segments. Each subclass supplies the file pattern, and the constructor builds one matcher
 * that every call to reconhece reuses.
 */
package br.com.zenmeren.me.recepcao.reconhecedor;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.ReconhecedorPadraoEntrada;
import br.com.zenmeren.nfe.MEConfig;

public abstract class ReconhecedorDeDocumento implements ReconhecedorMensagemCrua {

    /**
     * Regex prefix for zero or more folder segments, each made of letters, digits, spaces, hyphens
     * or underscores and ending in a slash or backslash. So "in/sub\\" is accepted as a prefix,
     * while a folder named "a.b" is not.
     */
    private static final String REGEX_SUBPASTAS_PERMITIDAS = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*";

    private ReconhecedorPadraoEntrada reconhecedorEntrada;
    private String patternEntrada;

    protected ReconhecedorDeDocumento(String patternArquivo) {
        super();
        patternEntrada = new StringBuilder(REGEX_SUBPASTAS_PERMITIDAS).append(patternArquivo).toString();
        reconhecedorEntrada = new ReconhecedorPadraoEntrada(patternEntrada);
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {

        return reconhecedorEntrada.reconhece(msg);
    }

    protected boolean isSatHabilitado(){
        return MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.HABILITAR_INTEGRACAO_SAT, false);
    }

    public String getPatternEntrada() {
        return patternEntrada;
    }

    public ReconhecedorPadraoEntrada getReconhecedorEntrada() {
        return reconhecedorEntrada;
    }

}
