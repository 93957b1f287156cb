/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): mensagem com texto e tipo,
 * levada pelas excecoes.
 */
package org.utils.core.mensagem;

import java.io.Serializable;

public class Mensagem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String texto;

	private final TypeMessage tipo;

	public Mensagem(String texto, TypeMessage tipo) {
		this.texto = texto;
		this.tipo = tipo;
	}

	public String getTexto() {
		return this.texto;
	}

	public TypeMessage getTipo() {
		return this.tipo;
	}

	@Override
	public String toString() {
		return this.tipo + ": " + this.texto;
	}
}
