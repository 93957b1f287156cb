/*
 * Checked exception for a failure to obtain a company's certificate data, as declared by
 * IKeyStoreDataFactory, with an optional cause.
 */
package br.com.zenmeren.xml.sign.support;

/**
 * Falha ao obter os dados do certificado.
 */
public class KeyStoreDataFactoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public KeyStoreDataFactoryException(String mensagem) {
		super(mensagem);
	}

	public KeyStoreDataFactoryException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
