package br.com.zenmeren.model.xml.wrapper.cte;

import br.com.zenmeren.model.xml.wrapper.dfe.support.IXmlDetEvento;

/**
 * Detalhe do evento de cancelamento de CT-e (evCancCTe).
 */
public interface IXmlDetCTeCanc extends IXmlDetEvento {

	/** nProt do CT-e cancelado. */
	String getProtocolo();

	/**
	 * xJust, read from detEvento or from the evCancCTe group inside it.
	 */
	String getJustificativa();

}
