package br.com.zenmeren.util;

/**
 * Origem de propriedades lidas pelo nome.
 */
public interface ReadablePropertyHolder {

	/** O valor da propriedade, ou null quando ela nao existe. */
	String getProperty(String chave);
}
