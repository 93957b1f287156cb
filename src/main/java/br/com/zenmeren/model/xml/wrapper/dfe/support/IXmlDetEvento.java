package br.com.zenmeren.model.xml.wrapper.dfe.support;

/**
 * Detalhe (detEvento) de um evento. Os tipos de evento com justificativa tem interfaces proprias
 * (IXmlDetEventoNFeCanc, IXmlDetCTeCanc ...).
 */
public interface IXmlDetEvento {

	/**
	 * descEvento, read from detEvento or from the event group inside it.
	 */
	String getDescricaoEvento();

	String getXmlText();

}
