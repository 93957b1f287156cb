package br.com.zenmeren.me.recepcao.exception;

/**
 * Exceção usada para representar uma falha ao tentar interpretar um XML.
 */
public class ParseXmlException extends RuntimeException {

	private static final long serialVersionUID = 1514669220360798808L;
	

	public ParseXmlException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParseXmlException(String message) {
		super(message);
	}

}
