/*
 * Rejects cancellation envelopes whose justification is shorter than 15 characters, through one
 * shared instance.
 */
package br.com.zenmeren.me.internalizacao;

import br.com.zenmeren.me.entidade.ECancelamento;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeCancelamento;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.ValidacaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import org.apache.commons.lang3.StringUtils;

public class ValidadorInternalizacaoCanc implements ValidadorInternalizacao<EMensagemProcessavel> {

	private static ValidadorInternalizacaoCanc instance = new ValidadorInternalizacaoCanc();
	private ValidadorInternalizacaoCanc() {}
	
	public static ValidadorInternalizacaoCanc getInstance() {
		return instance;
	}
	
	public void validar(EMensagemProcessavel emp) throws ValidacaoException {
		// The message must be an EEnvelopeCancelamento, otherwise the cast throws
		// ClassCastException.
		EEnvelopeCancelamento env = (EEnvelopeCancelamento) emp;
		ECancelamento ecanc = env.getECanc();
		// StringUtils.length counts null as 0, so a missing justification is rejected just like
		// one with 14 characters; 15 passes.
		if (StringUtils.length(ecanc.getJustificativa()) < 15) {
			throw new ValidacaoException(
					MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(),
					"Justificativa deve ter no m\u00ednimo 15 caracteres.");
		}
	}
	
}
