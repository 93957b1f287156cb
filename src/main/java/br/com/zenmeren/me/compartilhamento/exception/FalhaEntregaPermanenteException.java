/*
 * Marks a delivery failure as final. The queue processor still notifies listeners of it, but does
 * not keep it as the failure that triggers rescheduling, so a message whose only failures are
 * permanent is acknowledged and not retried.
 */
package br.com.zenmeren.me.compartilhamento.exception;

/**
 * 
 * Indica que a entrega não ocorrerá mesmo se houver nova tentativa.
 *
 */
public class FalhaEntregaPermanenteException extends FalhaEntregaException {

    private static final long serialVersionUID = -9062235191819238184L;

    public FalhaEntregaPermanenteException() {
        super();
    }

    public FalhaEntregaPermanenteException(String message, Throwable cause) {
        super(message, cause);
    }

    public FalhaEntregaPermanenteException(String message) {
        super(message);
    }

    public FalhaEntregaPermanenteException(Throwable cause) {
        super(cause);
    }
    
}
