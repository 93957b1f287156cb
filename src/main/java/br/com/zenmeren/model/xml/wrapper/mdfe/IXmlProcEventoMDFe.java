package br.com.zenmeren.model.xml.wrapper.mdfe;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEventoDFe;

/**
 * Evento de MDF-e processado (procEventoMDFe).
 */
public interface IXmlProcEventoMDFe {

	/**
	 * Returns the generic event, with no MDF-e subtype.
	 */
	IXmlEventoDFe getXmlEvento();

	/** O retorno, ou null. */
	IXmlRetEventoMDFe getXmlRetEvento();

	/** O conteudo, como o xmlText() do tipo gerado TProcEvento (&lt;xml-fragment&gt;). */
	String getXmlText();

}
