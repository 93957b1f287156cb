package br.com.zenmeren.model.xml.wrapper.nfse;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlDFe;

/**
 * XML de uma NFS-e (padrao ABRASF), lido como documento fiscal.
 */
public interface IXmlNFSe extends IXmlDFe {

}
