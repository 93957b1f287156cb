package br.com.zenmeren.model.xml.wrapper.nfe;

/**
 * Detalhe da carta de correcao de NF-e; a justificativa e o texto da correcao (xCorrecao).
 */
public interface IXmlDetEventoNFeCCe extends IXmlDetEventoNFe {

	/**
	 * Carries the correction text under the shared name.
	 */
	String getJustificativa();

}
