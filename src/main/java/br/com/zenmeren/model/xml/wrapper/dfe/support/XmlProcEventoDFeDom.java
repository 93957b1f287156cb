package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcEventoDFe;

import org.w3c.dom.Element;

/**
 * Evento processado (procEventoNFe, procEventoCTe, procEventoMDFe): o pedido (evento, eventoCTe,
 * eventoMDFe) e o retorno (retEvento ...).
 */
public class XmlProcEventoDFeDom extends XmlDom implements IXmlProcEventoDFe {

	public XmlProcEventoDFeDom(Element procEvento) {
		super(procEvento);
	}

	public XmlProcEventoDFeDom(String xml) {
		this(parse(xml));
	}

	@Override
	public XmlEventoDFeDom getXmlEvento() {
		Element evento = filhoPorPrefixo(getElemento(), "evento");
		return evento != null ? new XmlEventoDFeDom(evento) : null;
	}

	@Override
	public XmlRetEventoDFeDom getXmlRetEvento() {
		Element ret = filhoPorPrefixo(getElemento(), "retEvento");
		return ret != null ? new XmlRetEventoDFeDom(ret) : null;
	}
}
