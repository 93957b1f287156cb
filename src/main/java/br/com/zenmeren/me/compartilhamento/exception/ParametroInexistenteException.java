/*
 * Checked exception with the four usual constructors, each passing its arguments straight to
 * Exception. Unlike the delivery failures, it is not a FalhaEntregaException subtype.
 */
package br.com.zenmeren.me.compartilhamento.exception;

public class ParametroInexistenteException extends Exception {

    private static final long serialVersionUID = 2398385231834173138L;
    
    public ParametroInexistenteException() {
        super();
    }

    public ParametroInexistenteException(String message, Throwable cause) {
        super(message, cause);
    }

    public ParametroInexistenteException(String message) {
        super(message);
    }

    public ParametroInexistenteException(Throwable cause) {
        super(cause);
    }
}
