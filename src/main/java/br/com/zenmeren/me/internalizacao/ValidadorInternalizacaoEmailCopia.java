/*
 * Validates email-copy envelopes by delegating to RecepcaoEmailCopiaHelper.validar with false as
 * the second argument, through the one shared instance from getInstance(); the private constructor
 * prevents any other instance.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmailCopia;
import br.com.zenmeren.me.recepcao.RecepcaoEmailCopiaHelper;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;

public class ValidadorInternalizacaoEmailCopia implements ValidadorInternalizacao<EEnvelopeEmailCopia> {

	private static ValidadorInternalizacaoEmailCopia instance = new ValidadorInternalizacaoEmailCopia();

	private ValidadorInternalizacaoEmailCopia() {
	}

	public static ValidadorInternalizacaoEmailCopia getInstance() {
		return instance;
	}

	public void validar(EEnvelopeEmailCopia emp) throws ValidacaoException {
		RecepcaoEmailCopiaHelper.validar(emp, false);
	}

}
