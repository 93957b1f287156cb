package br.com.zenmeren.util;

/**
 * Falha ao descompactar um conteudo em Base64.
 */
public class DecompressBase64Exception extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it. The cause keeps the original failure.
	 */
	public DecompressBase64Exception(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
