package br.com.zenmeren.conversor.txt;

import br.com.zenmeren.mensagem.Mensagem;

/**
 * Falha na leitura ou na conversao de um arquivo TXT de integracao.
 */
public class FalhaArquivoException extends Exception {

	/**
	 * The value is fixed so that serialized instances stay readable across builds of this class.
	 */
	private static final long serialVersionUID = -4539718285304127659L;

	public FalhaArquivoException() {
		super();
	}

	public FalhaArquivoException(String message, Throwable cause) {
		super(message, cause);
	}

	public FalhaArquivoException(String message) {
		super(message);
	}

	/**
	 * Falha descrita por uma mensagem catalogada do motor: o texto e o codigo e a descricao dela.
	 */
	public FalhaArquivoException(Mensagem mensagem) {
		super(mensagem.getCodigoString() + " - " + mensagem.getDescricao());
	}

	/**
	 * Falha descrita por uma mensagem catalogada do motor, com o detalhe dado no lugar da descricao.
	 */
	public FalhaArquivoException(Mensagem mensagem, String detalhe) {
		// Only the description is replaced; the code prefix and the " - " separator are built
		// exactly as in the one-argument form.
		super(mensagem.getCodigoString() + " - " + detalhe);
	}

}
