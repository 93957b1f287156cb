package br.com.zenmeren.me.entidade;

import org.apache.xmlbeans.XmlObject;

/**
 * Base for entities that expose their parsed XmlBeans document.
 */
public abstract class EMensagemEletronicaXml extends EMensagemEletronicaPojo {

	private static final long serialVersionUID = -9218709684657725239L;

    /**
     * Recupera a instancia base da biblioteca do Xmlbeans da NFe, CTe ou MDFe.
     * @return A instancia encontrada.
     */
    public abstract XmlObject getXmlObject();

}
