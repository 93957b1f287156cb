package br.com.zenmeren.model.xml.wrapper.nfe;

import br.com.zenmeren.model.xml.wrapper.dfe.support.IXmlDetEvento;

/**
 * Detalhe de um evento de NF-e.
 */
public interface IXmlDetEventoNFe extends IXmlDetEvento {

}
