package br.com.zenmeren.nfe.exception;

/**
 * Uma propriedade obrigatoria da configuracao no banco nao esta preenchida: a mensagem volta para a fila.
 */
public class RequiredPropertyFromDatabaseConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need no throws clause to let it propagate.
	 */
	public RequiredPropertyFromDatabaseConfigurationException(String mensagem) {
		super(mensagem);
	}

	public RequiredPropertyFromDatabaseConfigurationException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
