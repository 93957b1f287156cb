package br.com.zenmeren.me.controle.exception;

/**
 * <p>
 * Exce&ccedil;&atilde;o gen&eacute;rica relativa a servi&ccedil;o central do
 * Emissor.
 * </p>
 */
public class ServicoCentralException
    extends Exception
{
    /**
     * Fixed so that serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -2439446877864527851L;

    /**
     * <p>
     * Construtor padr&atilde;o.
     * </p>
     */
    public ServicoCentralException ()
    {
        // Checked, so every caller of the central service must catch or declare it.
        super ();
    }

    /**
     * <p>
     * Construtor com informa&ccedil;&atilde;o da causa do erro.
     * </p>
     *
     * @param causa causa do erro
     */
    public ServicoCentralException (
        Throwable causa)
    {
        // The message is derived from the cause when only a cause is given.
        super (causa);
    }

    /**
     * <p>
     * Construtor com mensagem de erro.
     * </p>
     *
     * @param mensagem mensagem de erro
     */
    public ServicoCentralException (
        String mensagem)
    {
        super (mensagem);
    }

    /**
     * <p>
     * Construtor com mensagem de erro e causa.
     * </p>
     *
     * @param mensagem mensagem
     * @param causa causa do erro
     */
    public ServicoCentralException (
        String mensagem,
        Throwable causa)
    {
        super (mensagem, causa);
    }
}
