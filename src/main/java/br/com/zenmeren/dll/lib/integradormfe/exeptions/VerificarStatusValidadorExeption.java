package br.com.zenmeren.dll.lib.integradormfe.exeptions;

/**
 * Falha do passo VerificarStatusValidador do VFP-e (Integrador MF-e).
 */
public class VerificarStatusValidadorExeption extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; there is no constructor taking a cause.
	 */
	public VerificarStatusValidadorExeption(String mensagem) {
		super(mensagem);
	}
}
