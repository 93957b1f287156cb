package br.com.zenmeren.dll.lib.integradormfe.exeptions;

/**
 * Falha do passo RespostaFiscal do VFP-e (Integrador MF-e).
 */
public class RespostaFiscalExeption extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; there is no constructor taking a cause.
	 */
	public RespostaFiscalExeption(String mensagem) {
		super(mensagem);
	}
}
