package br.com.zenmeren.me.recepcao.exception;

/**
 * Excecao propria para o metodo iniciar() dos PreConversoresEnvio
 */
public class IniciarConversorException extends RuntimeException {

	private static final long serialVersionUID = 0L;

	public IniciarConversorException(String message) {
		super(message);
	}
}
