/*
 * Wraps a processed-event element. The request is the first child whose local name starts with
 * "evento", and the return is the first child starting with "retEvento". criar first wraps the
 * parsed root generically and reads the access key from the request. It then rewraps the same
 * element as the NFe subclass when the key's model is NF-e or NFC-e.
 */
package br.com.zenmeren.model.xml.wrapper.dfe.support;

import br.com.zenmeren.model.xml.wrapper.dfe.IXmlProcEventoDFe;
import br.com.zenmeren.model.xml.wrapper.nfe.IXmlProcEventoNFe;

import org.w3c.dom.Element;

/**
 * Evento processado (procEventoNFe, procEventoCTe, procEventoMDFe): o pedido (evento, eventoCTe,
 * eventoMDFe) e o retorno (retEvento ...).
 */
public class XmlProcEventoDFeDom extends XmlDom implements IXmlProcEventoDFe {

	public XmlProcEventoDFeDom(Element procEvento) {
		super(procEvento);
	}

	@Override
	public XmlEventoDFeDom getXmlEvento() {
		// "retEvento" does not start with "evento", so this prefix cannot pick up the return
		// element.
		Element evento = filhoPorPrefixo(getElemento(), "evento");
		return evento != null ? new XmlEventoDFeDom(evento) : null;
	}

	@Override
	public XmlRetEventoDFeDom getXmlRetEvento() {
		Element ret = filhoPorPrefixo(getElemento(), "retEvento");
		return ret != null ? new XmlRetEventoDFeDom(ret) : null;
	}

	/** O procEvento no tipo do modelo da chave: NF-e e NFC-e tem tipo proprio. */
	public static XmlProcEventoDFeDom criar(String xml) {
		XmlProcEventoDFeDom proc = new XmlProcEventoDFeDom(parse(xml));
		XmlEventoDFeDom evento = proc.getXmlEvento();
		// Each null check guards the next call, and every getChaveAcessoType call builds a new key
		// from the text. With no request, key or model, the generic wrapper is kept.
		if (evento != null && evento.getChaveAcessoType() != null && evento.getChaveAcessoType().getModelo() != null
				&& evento.getChaveAcessoType().getModelo().isNfeNfce()) {
			// The element that was already parsed is reused, so the XML is not parsed a second
			// time.
			return new NFe(proc.getElemento());
		}
		return proc;
	}

	/** procEventoNFe. */
	public static class NFe extends XmlProcEventoDFeDom implements IXmlProcEventoNFe {

		public NFe(Element procEvento) {
			super(procEvento);
		}

		@Override
		public XmlEventoDFeDom.NFe getXmlEvento() {
			Element evento = filhoPorPrefixo(getElemento(), "evento");
			return evento != null ? new XmlEventoDFeDom.NFe(evento) : null;
		}
	}
}
