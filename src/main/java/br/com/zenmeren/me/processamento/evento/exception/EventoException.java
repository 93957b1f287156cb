/*
 * Event-processing exception that carries the stored event entity next to the usual message and
 * cause, so a handler catching it can read the event through getEventoNoBanco. Each constructor
 * forwards its message and cause to ProcessamentoException and then fills the final event field.
 */
package br.com.zenmeren.me.processamento.evento.exception;

import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.processamento.exception.ProcessamentoException;

public class EventoException extends ProcessamentoException {

    /** Serial version id */
    private static final long serialVersionUID = 3974704612971586650L;
    /**
     * Holds whatever event the caller passed, null included; no constructor checks it.
     */
    private final EEventoDFe eventoNoBanco;

    public EventoException(final EEventoDFe eventoNoBanco) {
        super();
        this.eventoNoBanco = eventoNoBanco;
    }

    public EventoException(final EEventoDFe eventoNoBanco, final String message, final Throwable cause) {
        super(message, cause);
        this.eventoNoBanco = eventoNoBanco;
    }

    public EventoException(final EEventoDFe eventoNoBanco, final String message) {
        super(message);
        this.eventoNoBanco = eventoNoBanco;
    }

    public EventoException(final EEventoDFe eventoNoBanco, final Throwable cause) {
        super(cause);
        this.eventoNoBanco = eventoNoBanco;
    }

    public EEventoDFe getEventoNoBanco() {
        return eventoNoBanco;
    }

}
