package br.com.zenmeren.dll.lib.integradormfe.exeptions;

/**
 * Falha do passo EnviarStatusPagamento do VFP-e (Integrador MF-e).
 */
public class EnviarStatusPagamentoExeption extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; there is no constructor taking a cause.
	 */
	public EnviarStatusPagamentoExeption(String mensagem) {
		super(mensagem);
	}
}
