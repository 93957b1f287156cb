/*
 * Conversor whose converter narrows the result type to EMensagemProcessavelNaoEnviavel.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavelNaoEnviavel;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

public interface ConversorMensagemNaoEnviavel extends
	Conversor
{
	/**
	 * A covariant override, so callers get the narrower type without a cast.
	 */
	@Override
	EMensagemProcessavelNaoEnviavel converter(EMensagemCrua msg)
		throws ConversaoException, FalhaComunicacaoException;
}
