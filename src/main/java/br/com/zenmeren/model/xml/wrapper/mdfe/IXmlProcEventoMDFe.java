package br.com.zenmeren.model.xml.wrapper.mdfe;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEventoDFe;

/**
 * Evento de MDF-e processado (procEventoMDFe).
 */
public interface IXmlProcEventoMDFe {

	IXmlEventoDFe getXmlEvento();

	/** O retorno, ou null. */
	IXmlRetEventoMDFe getXmlRetEvento();

	String getXmlText();

}
