/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): falha de sistema
 * (banco fora do ar, erro de infraestrutura).
 */
package org.utils.core.exceptions;

public class SystemException extends BaseException {

	private static final long serialVersionUID = 1L;

	public SystemException(String mensagem) {
		super(mensagem);
	}

	public SystemException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
