/*
 * Marker subtype of Conversor that adds no methods of its own.
 */
package br.com.zenmeren.me.recepcao;

public interface ConversorInut extends
	Conversor
{}
