package oobj.nfe.util.exception;

/**
 * O certificado do emitente esta vencido.
 */
public class CertificadoVencidoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked; callers that care must catch it by name.
	 */
	public CertificadoVencidoException(String mensagem) {
		super(mensagem);
	}

	public CertificadoVencidoException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
