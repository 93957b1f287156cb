package br.com.zenmeren.model.xml.wrapper.dfe;

/**
 * Documento processado (nfeProc, cteProc, mdfeProc): o documento e o protocolo.
 */
public interface IXmlProcDFe {

	/**
	 * The document inside the proc; the factory uses it when the tipo is a proc.
	 */
	IXmlDFe getXmlDFe();

	/** O protocolo, ou null. */
	IXmlProtDFe getXmlProtDFe();

	String getXmlText();

	/**
	 * @param declaracao com a declaracao XML no inicio
	 */
	String getXmlText(boolean declaracao);

}
