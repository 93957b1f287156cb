/*
 * Substituto do framework externo org.utils.core (nao servido por registro algum): violacao de regra de
 * negocio.
 */
package org.utils.core.exceptions;

import org.utils.core.mensagem.Mensagem;
import org.utils.core.mensagem.TypeMessage;

public class RegraNegocioException extends BaseException {

	private static final long serialVersionUID = 1L;

	public RegraNegocioException(Mensagem mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public RegraNegocioException(String texto, TypeMessage tipo) {
		super(new Mensagem(texto, tipo), null);
	}
}
