package br.com.zenmeren.model.xml.wrapper.nfe;

/**
 * Detalhe do evento de cancelamento de NF-e.
 */
public interface IXmlDetEventoNFeCanc extends IXmlDetEventoNFe {

	/** nProt da NF-e cancelada. */
	String getProtocolo();

	/**
	 * The text given for cancelling.
	 */
	String getJustificativa();

}
