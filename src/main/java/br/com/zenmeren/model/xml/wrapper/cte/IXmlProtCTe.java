package br.com.zenmeren.model.xml.wrapper.cte;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProtDFe;

/**
 * Protocolo de autorizacao de CT-e (protCTe/infProt).
 */
public interface IXmlProtCTe extends IXmlProtDFe {

}
