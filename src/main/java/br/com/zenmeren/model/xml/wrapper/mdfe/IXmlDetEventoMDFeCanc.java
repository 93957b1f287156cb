package br.com.zenmeren.model.xml.wrapper.mdfe;

import br.com.zenmeren.model.xml.wrapper.dfe.support.IXmlDetEvento;

/**
 * Detalhe do evento de cancelamento de MDF-e (evCancMDFe).
 */
public interface IXmlDetEventoMDFeCanc extends IXmlDetEvento {

	/** nProt do MDF-e cancelado. */
	String getProtocolo();

	/**
	 * The cancellation's free text, as written in the detail.
	 */
	String getJustificativa();

}
