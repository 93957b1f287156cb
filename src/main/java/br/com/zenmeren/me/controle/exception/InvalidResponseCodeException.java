package br.com.zenmeren.me.controle.exception;

import br.com.zenmeren.util.fila.FalhaComunicacaoException;

/**
 * Falha de comunica&ccedil;&atilde;o com c&oacute;digo de resposta
 * inv&aacute;lido.
 */
public class InvalidResponseCodeException
    extends FalhaComunicacaoException
{
    /**
     * Fixed so that serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -6077208163416710449L;

    /** c&oacute;digo de resposta. */
    private final int codigo;

    /**
     * <p>Construtor padr&atilde;o.</p>
     *
     * @param cod c&oacute;digo de resposta
     */
    public InvalidResponseCodeException (
        int cod)
    {
        // No message or cause is set here, so getMessage yields the code followed by "null", for
        // example "500: null".
        this.codigo = cod;
    }

    /**
     * <p>Construtor com c&oacute;digo de resposta e mensagem.</p>
     *
     * @param cod c&oacute;digo de resposta
     * @param mensagem mensagem de erro
     * @param causa causa da exce&ccedil;&atilde;o
     */
    public InvalidResponseCodeException (
        int cod,
        String mensagem,
        Throwable causa)
    {
        super (mensagem, causa);
        this.codigo = cod;
    }

    /**
     * <p>Construtor com c&oacute;digo de resposta e mensagem.</p>
     *
     * @param cod c&oacute;digo de resposta
     * @param mensagem mensagem de erro
     */
    public InvalidResponseCodeException (
        int cod,
        String mensagem)
    {
        super (mensagem);
        this.codigo = cod;
    }

    /**
     * <p>Construtor com c&oacute;digo de resposta e causa.</p>
     *
     * @param cod c&oacute;digo de resposta
     * @param causa causa da exce&ccedil;&atilde;o
     */
    public InvalidResponseCodeException (
        int cod,
        Throwable causa)
    {
        super (causa);
        this.codigo = cod;
    }


    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage ()
    {
        // The code is always prefixed to the message; a code of 404 with message "erro" gives
        // "404: erro".
        return this.codigo + ": " + super.getMessage ();
    }

    /**
     * @return o codigo
     */
    public int getCodigo ()
    {
        return codigo;
    }
}
