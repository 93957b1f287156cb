package br.com.zenmeren.dfeholder;

import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;

/**
 * Documento que pode ter um xml de cancelamento processado.
 */
public interface DFeCancelavel {

	/** O xml processado do cancelamento; null se o documento nao foi cancelado. */
	String getXmlProcCancelamento();

	/**
	 * Version, status and origin here describe the cancellation xml, not the document's own xml.
	 */
	VERSAO_ME getVersaoCancelamento();

	STATUS_ARQUIVO getStatusArquivoCancelamento();

	ORIGEM_ARQUIVO getOrigemArquivoCancelamento();
}
