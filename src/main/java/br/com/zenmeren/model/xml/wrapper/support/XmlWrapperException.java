package br.com.zenmeren.model.xml.wrapper.support;

/**
 * Falha ao ler um xml de documento fiscal para o seu wrapper.
 */
public class XmlWrapperException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so the wrapper readers throw it without declaring it.
	 */
	public XmlWrapperException(String message) {
		super(message);
	}

	public XmlWrapperException(String message, Throwable cause) {
		super(message, cause);
	}
}
