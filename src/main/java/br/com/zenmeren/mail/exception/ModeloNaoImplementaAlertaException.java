/*
 * An unchecked exception that carries only a message, so code that throws it needs no throws
 * clause.
 */
package br.com.zenmeren.mail.exception;

public class ModeloNaoImplementaAlertaException extends RuntimeException {
    private static final long serialVersionUID = -5194513809606369552L;

    public ModeloNaoImplementaAlertaException(String msg) {
        super(msg);
    }
}
