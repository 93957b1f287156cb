package br.com.zenmeren.me.entidade;

import org.apache.xmlbeans.XmlObject;

/**
 * Pairs the signed document with its authorization protocol as read from a procDFe tag.
 */
public interface ProcDFe {
    
    public XmlObject getXmlObject();

    /**
     * Retorna o objeto que representa o conteúdo do elemento <code>DFe</code> (da tag <code>procDFe</code>).
     * @return o objeto que representa a instância <code>DFe</code>.
     */
    public MensagemEletronicaXml getDFe();

    /**
     * Retorna o objeto que representa a instância <code>protDFe</code> (da tag <code>procDFe</code>).
     * @return o objeto que representa a instância <code>protDFe</code>.
     */
    public Prot getProt();
}
