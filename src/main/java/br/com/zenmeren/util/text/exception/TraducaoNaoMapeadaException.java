package br.com.zenmeren.util.text.exception;

/**
 * Uma chave do arquivo INI nao tem traducao mapeada.
 */
public class TraducaoNaoMapeadaException extends Exception {

	/**
	 * Fixed so that the serialized form of this checked exception stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public TraducaoNaoMapeadaException(String mensagem) {
		super(mensagem);
	}
}
