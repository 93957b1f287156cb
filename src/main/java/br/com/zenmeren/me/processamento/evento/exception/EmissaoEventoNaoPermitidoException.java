package br.com.zenmeren.me.processamento.evento.exception;

import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;

/**
 *
 * Exceção lançada quando o evento não é permitido
 *
 *
 */
public class EmissaoEventoNaoPermitidoException extends RuntimeException {
    private final Mensagem mensagem;

    /**
     * Construtor
     * @param message mensagem
     */
    EmissaoEventoNaoPermitidoException(final String message) {
        // Builds a standard message with code 5999 from the text, so getMensagem is never null
        // when this constructor is used.
        super(message);
        this.mensagem = MensagemBuilder.mensagem(5999, message, null);
    }

    /**
     * Constutor Internal
     *
     * @param mensagem mensagem
     */
    EmissaoEventoNaoPermitidoException(final Mensagem mensagem) {
        this.mensagem = mensagem;
    }

    /**
     * Constutor Internal
     *
     * @param mensagem mensagem
     * @param cause causa
     */
    EmissaoEventoNaoPermitidoException(final Mensagem mensagem, final Throwable cause) {
        super(cause);
        this.mensagem = mensagem;
    }

    /**
     *
     * @return mensagem padroniza
     */
    public Mensagem getMensagem() {
        return mensagem;
    }
}
