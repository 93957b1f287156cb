package br.com.zenmeren.me.controle.exception;

/**
 * Unchecked, raised with a message only and no cause to chain.
 */
public class InternalizadorNotFoundRuntimeException
    extends RuntimeException
{
    /**
     * <p>Construtor com mensagem de erro.</p>
     *
     * @param mensagem mensagem de erro
     */
    public InternalizadorNotFoundRuntimeException (
        String mensagem)
    {
        super (mensagem);
    }
}
