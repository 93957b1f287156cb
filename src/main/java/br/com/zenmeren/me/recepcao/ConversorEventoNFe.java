/*
 * Deprecated marker subtype of ConversorEvento that adds no methods.
 */
package br.com.zenmeren.me.recepcao;

@Deprecated
public interface ConversorEventoNFe
	extends ConversorEvento
{}
