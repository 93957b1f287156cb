package br.com.zenmeren.me.controle.exception;

/**
 * Erro de rejei&ccedil;&atilde;o da SEFAZ ou de erro de conex&atilde;o
 */
public class DfeNaoAutorizadoException
    extends Exception
{

    /**
     * <p>Construtor padr&atilde;o.</p>
     */
    public DfeNaoAutorizadoException ()
    {
        // Checked exception, so every caller must catch or declare it, unlike the runtime
        // exceptions in this package.
        super ();
    }

    /**
     * <p>Construtor com informa&ccedil;&atilde;o da causa do erro.</p>
     *
     * @param causa causa do erro
     */
    public DfeNaoAutorizadoException (
        Throwable causa)
    {
        // The message of the new exception is derived from the cause, so pass a non-null cause to
        // keep it readable.
        super (causa);
    }

    /**
     * <p>Construtor com mensagem de erro.</p>
     *
     * @param mensagem mensagem de erro
     */
    public DfeNaoAutorizadoException (
        String mensagem)
    {
        super (mensagem);
    }

    /**
     * <p>Construtor com mensagem de erro e causa.</p>
     *
     * @param mensagem mensagem
     * @param causa causa do erro
     */
    public DfeNaoAutorizadoException (
        String mensagem,
        Throwable causa)
    {
        super (mensagem, causa);
    }
}
