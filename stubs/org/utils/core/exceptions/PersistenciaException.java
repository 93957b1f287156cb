/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): falha de acesso ao banco,
 * lancada pelo DaoServiceImpl no lugar das excecoes do JPA/Hibernate.
 */
package org.utils.core.exceptions;

public class PersistenciaException extends SystemException {

	private static final long serialVersionUID = 1L;

	public PersistenciaException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
