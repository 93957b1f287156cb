/*
 * Signals an invalid event sequence number and keeps the event so callers can inspect it; the
 * one-argument constructor builds the message itself, while the others pass straight through to
 * EventoException.
 */
package br.com.zenmeren.me.processamento.evento.exception;

import br.com.zenmeren.me.entidade.evento.EEventoDFe;

/**
 * Número sequencial de evento é inválido.
 *
 */
public class NumeroSequencialInvalidoException extends EventoException {

    /** Serial version id */
    private static final long serialVersionUID = 5041148188399473355L;

    public NumeroSequencialInvalidoException(final EEventoDFe eventoNoBanco) {
        // The sequence number is read while the superclass arguments are built, so the event must
        // not be null; a stored number of 3 yields "O sequencial do evento invalido: 3".
        super(eventoNoBanco, new StringBuilder("O sequencial do evento invalido: ")
                .append(eventoNoBanco.getNumSeqEvento())
                .toString());
    }

    public NumeroSequencialInvalidoException(final EEventoDFe eventoNoBanco, final String message, final Throwable cause) {
        super(eventoNoBanco, message, cause);
    }

    public NumeroSequencialInvalidoException(final EEventoDFe eventoNoBanco, final String message) {
        super(eventoNoBanco, message);
    }

    public NumeroSequencialInvalidoException(final EEventoDFe eventoNoBanco, final Throwable cause) {
        super(eventoNoBanco, cause);
    }

}
