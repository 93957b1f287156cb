package br.com.zenmeren.xml;

/**
 * O XML nao passou na validacao do schema.
 */
public class SchemaValidatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchemaValidatorException(String mensagem) {
		super(mensagem);
	}

	/**
	 * Keeps the validator's exception as the cause, so its details reach the caller.
	 */
	public SchemaValidatorException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
