package br.com.zenmeren.util;

/**
 * Conferencia de argumentos obrigatorios.
 */
public class Args {

	private Args() {
	}

	/**
	 * @throws IllegalArgumentException quando o valor e null; a mensagem leva o nome do argumento
	 */
	public static <T> T notNull(T valor, String nome) {
		// Returns the value so the check can be used inline in an assignment.
		if (valor == null) {
			throw new IllegalArgumentException(nome + " nao pode ser nulo");
		}
		return valor;
	}
}
