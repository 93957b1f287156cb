package br.com.zenmeren.model.xml.wrapper.mdfe;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProtDFe;

/**
 * Protocolo de autorizacao de MDF-e (protMDFe/infProt).
 */
public interface IXmlProtMDFe extends IXmlProtDFe {

}
