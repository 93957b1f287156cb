package br.com.zenmeren.xml.sign.support;

/**
 * Falha ao obter a chave privada do certificado.
 */
public class PrivateKeyRecoverException extends Exception {

	private static final long serialVersionUID = 1L;

	public PrivateKeyRecoverException(String mensagem) {
		super(mensagem);
	}

	/**
	 * Keeps the cause, so the underlying key recovery failure stays in the stack trace.
	 */
	public PrivateKeyRecoverException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
