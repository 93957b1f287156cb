package br.com.zenmeren.dll.lib.integradormfe.exeptions;

/**
 * Falha do passo EnviarPagamento do VFP-e (Integrador MF-e).
 */
public class EnviarPagamentoExeption extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; there is no constructor taking a cause.
	 */
	public EnviarPagamentoExeption(String mensagem) {
		super(mensagem);
	}
}
