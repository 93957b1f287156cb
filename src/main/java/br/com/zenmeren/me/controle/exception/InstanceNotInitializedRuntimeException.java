package br.com.zenmeren.me.controle.exception;

/**
 * Unchecked, so a missing initialization fails at the point of use without being declared.
 */
public class InstanceNotInitializedRuntimeException
    extends RuntimeException
{
    /**
     * <p>
     * Construtor com mensagem de erro.
     * </p>
     *
     * @param mensagem mensagem de erro
     */
    public InstanceNotInitializedRuntimeException (
        String mensagem)
    {
        super (mensagem);
    }
}
