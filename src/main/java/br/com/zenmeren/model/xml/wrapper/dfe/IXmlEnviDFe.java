package br.com.zenmeren.model.xml.wrapper.dfe;

/**
 * Lote de envio (enviNFe, enviCTe, enviMDFe) de um documento.
 */
public interface IXmlEnviDFe {

	String getVersao();

	/** O (primeiro) documento do lote; alteracoes nele aparecem no texto do lote. */
	IXmlDFe getDFe();

	/** Poe o documento no lote, no lugar do que ele traz (o mesmo documento lido do lote fica como esta). */
	void setDFe(IXmlDFe dfe);

	/**
	 * The whole lote, including changes made through getDFe().
	 */
	String getXmlText();

	/**
	 * @param declaracao com a declaracao XML no inicio
	 */
	String getXmlText(boolean declaracao);

}
