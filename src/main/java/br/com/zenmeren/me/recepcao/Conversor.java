/*
 * Converts an EMensagemCrua into an EMensagemProcessavel for one MODELO_ME, together with a
 * recognizer and a default input pattern.
 */
package br.com.zenmeren.me.recepcao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.EMensagemProcessavel;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.util.fila.FalhaComunicacaoException;

public interface Conversor extends ReconhecedorMensagemCrua
{
	/**
	 * Matches zero or more folder segments of letters, digits, spaces, hyphens or underscores,
	 * each ending in "/" or "\"; for example "entrada/sub/".
	 */
	String REGEX_SUBPASTAS_PERMITIDAS = "([a-zA-Z0-9 \\-_]*[\\\\\\/])*";
	
	EMensagemProcessavel converter(EMensagemCrua msg)
		throws ConversaoException, FalhaComunicacaoException;

	ReconhecedorPadraoEntrada getReconhecedor();

	String getPadraoEntradaDefault();
	
	/**
	 * Uses the message's own identification unless an implementation overrides it.
	 */
	default String identificarOriginador(EMensagemCrua msg)
	{
		return msg.getIdentificacao();
	}

	MODELO_ME getModelo();
}
