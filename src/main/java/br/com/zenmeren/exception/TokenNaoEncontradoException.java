package br.com.zenmeren.exception;

import br.com.zenmeren.util.UCpfCnpj;

/**
 * Nenhum token (CSC) vigente do emitente foi encontrado para gerar o QR Code.
 */
public class TokenNaoEncontradoException extends Exception {

	private static final long serialVersionUID = 3471960288135470912L;

	public TokenNaoEncontradoException(String message, Throwable cause) {
		super(message, cause);
	}

	public TokenNaoEncontradoException(String message) {
		super(message);
	}

	/**
	 * A null CNPJ still builds a message, which then ends in the text "null".
	 */
	public TokenNaoEncontradoException(UCpfCnpj cnpjEmitente) {
		super("Token (CSC) nao encontrado para o emitente " + (cnpjEmitente != null ? cnpjEmitente.getWithMask() : null));
	}

}
