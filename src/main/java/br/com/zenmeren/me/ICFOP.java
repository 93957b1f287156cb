/*
 * Contract that gives a document's CFOP code as a String.
 */
package br.com.zenmeren.me;

public interface ICFOP {
	/**
	 * CFOP
	 */
	public String getCFOP();
}
