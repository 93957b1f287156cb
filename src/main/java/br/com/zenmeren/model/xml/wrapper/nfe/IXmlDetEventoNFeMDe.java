package br.com.zenmeren.model.xml.wrapper.nfe;

/**
 * Detalhe de um evento de manifestacao do destinatario; a justificativa (xJust) so vem na operacao nao realizada.
 */
public interface IXmlDetEventoNFeMDe extends IXmlDetEventoNFe {

	/**
	 * Read from the detail's xJust.
	 */
	String getJustificativa();

}
