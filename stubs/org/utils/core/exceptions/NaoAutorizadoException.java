/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): operacao negada ao usuario.
 */
package org.utils.core.exceptions;

public class NaoAutorizadoException extends BaseException {

	private static final long serialVersionUID = 1L;

	public NaoAutorizadoException(String mensagem) {
		super(mensagem);
	}
}
