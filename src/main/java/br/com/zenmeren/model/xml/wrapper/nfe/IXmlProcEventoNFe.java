/*
 * Narrows the generic processed-event wrapper so its event getter returns the NF-e event type.
 */
package br.com.zenmeren.model.xml.wrapper.nfe;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcEventoDFe;

/**
 * Evento de NF-e/NFC-e processado (procEventoNFe).
 */
public interface IXmlProcEventoNFe extends IXmlProcEventoDFe {

	@Override
	IXmlEventoNFe getXmlEvento();

}
