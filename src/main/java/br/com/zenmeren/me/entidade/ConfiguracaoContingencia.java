/*
 * Immutable pair of a contingency justification text and an automatic flag; both fields are final
 * and set only by the constructor.
 */
package br.com.zenmeren.me.entidade;

public class ConfiguracaoContingencia {

    private final String justificativa;
    private final boolean automatico;

    public ConfiguracaoContingencia(String justificativa, boolean automatico) {
        this.justificativa = justificativa;
        this.automatico = automatico;
    }

    /**
     * Delegates with an empty justification and automatico set to false.
     */
    public ConfiguracaoContingencia() {
        this("", false);
    }

    public String getJustificativa() {
        return justificativa;
    }

    public boolean isAutomatico() {
        return automatico;
    }

}
