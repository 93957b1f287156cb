package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.model.xml.wrapper.cte.IXmlProcEventoCTe;
import br.com.zenmeren.model.xml.wrapper.mdfe.IXmlProcEventoMDFe;

import org.w3c.dom.Element;

/**
 * Evento de CT-e ou MDF-e processado, com o retorno lido como escrito.
 */
public class XmlProcEventoTextoDom extends XmlDom implements IXmlProcEventoCTe, IXmlProcEventoMDFe {

	public XmlProcEventoTextoDom(Element procEvento) {
		super(procEvento);
	}

	@Override
	public XmlEventoDFeDom getXmlEvento() {
		Element evento = filhoPorPrefixo(getElemento(), "evento");
		return evento != null ? new XmlEventoDFeDom(evento) : null;
	}

	@Override
	public XmlRetEventoTextoDom getXmlRetEvento() {
		// The text variant keeps the retorno's values as strings, without turning them into dates
		// or messages.
		Element ret = filhoPorPrefixo(getElemento(), "retEvento");
		return ret != null ? new XmlRetEventoTextoDom(ret) : null;
	}

	/**
	 * O conteudo do procEvento como o xmlText() do tipo gerado (TProcEvento), que o seu
	 * Factory.parse le de volta.
	 */
	@Override
	public String getXmlText() {
		// The result must stay readable by Factory.parse of TProcEvento.
		return getXmlFragmento();
	}
}
