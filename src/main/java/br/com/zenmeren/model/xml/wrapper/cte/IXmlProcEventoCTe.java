package br.com.zenmeren.model.xml.wrapper.cte;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlEventoDFe;

/**
 * Evento de CT-e processado (procEventoCTe).
 */
public interface IXmlProcEventoCTe {

	/**
	 * The request, typed as the IXmlEventoDFe shared with NF-e and MDF-e.
	 */
	IXmlEventoDFe getXmlEvento();

	/** O retorno, ou null. */
	IXmlRetEventoCTe getXmlRetEvento();

	/** O conteudo, como o xmlText() do tipo gerado TProcEvento (&lt;xml-fragment&gt;). */
	String getXmlText();

}
