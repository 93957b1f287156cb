/*
 * Implements the adapter over the MDFe processed-event bean, reading every reply field from
 * retEventoMDFe.infEvento. Unlike the other adapters it never reads the event branch, so the event
 * time is taken from the reply as well. The root name and namespace come from the DOM node, and
 * text from XmlBeanUtil.xmlText with false.
 */
package br.com.zenmeren.me.entidade.adapter;

import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.mdfe.TProcEvento;

import org.apache.xmlbeans.XmlObject;

@Deprecated
public class TProcEventoMDFeAdapter implements TProcEventoAdapter {
	
	/**
	 * Set only by the constructor's cast, which throws ClassCastException for a non-MDFe bean.
	 */
	private TProcEvento proc = null;
	
	public TProcEventoMDFeAdapter(XmlObject proc) {
		this.proc = (TProcEvento) proc;
	}

	@Override
	public String getRetEventoVersao() {
		// No toString() here, because this getVersao() already returns the String the interface
		// declares.
		return proc.getRetEventoMDFe().getVersao();
	}

	@Override
	public String getNodeName() {
		return proc.getDomNode().getNodeName();
	}

	@Override
	public String getNamespaceURI() {
		return proc.getDomNode().getNamespaceURI();
	}

	@Override
	public String xmlText() {
		return XmlBeanUtil.xmlText(proc, false);
	}

	@Override
	public String getNProt() {
		return proc.getRetEventoMDFe().getInfEvento().getNProt();
	}

	@Override
	public String getNSeqEvento() {
		return proc.getRetEventoMDFe().getInfEvento().getNSeqEvento();
	}

	/**
	 * As a result, getDhEvento and getDhRegEvento always return the same value for MDFe events.
	 */
	@Override
	public String getDhEvento() {
		// Usa a data de registro do retorno como data do evento
		return getDhRegEvento();
	}

	@Override
	public String getDhRegEvento() {
		return proc.getRetEventoMDFe().getInfEvento().getDhRegEvento();
	}

	@Override
	public Integer getTpAmb() {
		return proc.getRetEventoMDFe().getInfEvento().getTpAmb().intValue();
	}

	@Override
	public String getTpEvento() {
		return proc.getRetEventoMDFe().getInfEvento().getTpEvento();
	}

	@Override
	public String getVerAplic() {
		return proc.getRetEventoMDFe().getInfEvento().getVerAplic();
	}

	@Override
	public String getCStat() {
		return proc.getRetEventoMDFe().getInfEvento().getCStat();
	}

	
}
