package br.com.zenmeren.dfeholder;

import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.util.UF;

/**
 * Evento de um documento fiscal eletronico.
 */
public interface EventoDFeHolder extends DocumentoFiscal {

	/**
	 * STATUS_EVENTO.fromValue maps the returned cStat onto this status.
	 */
	TIPO_EVENTO_DFE getTipoEvento();

	STATUS_EVENTO getStatusEvento();

	Integer getNumSeqEvento();

	/** Orgao que recebeu o evento. */
	UF getCodOrgao();
}
