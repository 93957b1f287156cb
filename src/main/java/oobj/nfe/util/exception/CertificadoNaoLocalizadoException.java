package oobj.nfe.util.exception;

/**
 * O certificado do emitente nao foi encontrado ou nao pode ser lido.
 */
public class CertificadoNaoLocalizadoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it can leave methods without a throws clause, as localizarArquivo does.
	 */
	public CertificadoNaoLocalizadoException(String mensagem) {
		super(mensagem);
	}

	public CertificadoNaoLocalizadoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
