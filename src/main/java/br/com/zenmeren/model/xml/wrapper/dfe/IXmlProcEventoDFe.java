package br.com.zenmeren.model.xml.wrapper.dfe;

/**
 * Evento processado (procEventoNFe, procEventoCTe, procEventoMDFe): o pedido e o retorno.
 */
public interface IXmlProcEventoDFe {

	/**
	 * The request part; the factory builds this type only after checking it is a procEvento.
	 */
	IXmlEventoDFe getXmlEvento();

	/** O retorno, ou null se o procEvento nao o trouxer. */
	IXmlRetEventoDFe getXmlRetEvento();

	/** O procEvento, sem declaracao XML. */
	String getXmlText();

	/**
	 * @param declaracao com a declaracao XML no inicio
	 */
	String getXmlText(boolean declaracao);

}
