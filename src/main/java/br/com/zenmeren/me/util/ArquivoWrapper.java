/*
 * Supplies a delivery routine with a file name that can be changed and content of type I.
 */
package br.com.zenmeren.me.util;

public interface ArquivoWrapper<I> {
	public String getNome();
	public void setNome(String nome);
	public I getConteudo();
}
