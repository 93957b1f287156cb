package br.com.zenmeren.me.motorcalculo;

/**
 * Erro de validacao de uma mensagem recebida para o motor de calculo.
 */
public class MotorCalculoValidacaoException extends Exception {

    /**
     * Signals a message that should be discarded with a warning rather than an error.
     */
    public MotorCalculoValidacaoException(String message) {
        super(message);
    }
}
