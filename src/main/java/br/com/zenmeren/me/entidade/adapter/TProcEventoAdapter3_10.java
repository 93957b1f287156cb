/*
 * Implements the adapter over the nfe3_10 processed-event bean. The constructor casts the
 * XmlObject once, and every accessor then follows a fixed chain. The event time is read from
 * evento.infEvento; the protocol, sequence, registration time, tpAmb, type, verAplic and cStat are
 * read from retEvento.infEvento. Serialized text comes from XmlBeanUtil.xmlText with false.
 */
package br.com.zenmeren.me.entidade.adapter;

import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.nfe3_10.TProcEvento;

import org.apache.xmlbeans.XmlObject;

@Deprecated
public class TProcEventoAdapter3_10 implements TProcEventoAdapter {

	private final TProcEvento proc;
	
	/**
	 * Throws ClassCastException unless given an nfe3_10 TProcEvento.
	 */
	public TProcEventoAdapter3_10(XmlObject proc) {
		this.proc = (TProcEvento) proc;
	}

	public String getRetEventoVersao() {
		return proc.getRetEvento().getVersao().toString();
	}

	public String getNodeName() {
		return proc.getDomNode().getNodeName();
	}

	public String getNamespaceURI() {
		return proc.getDomNode().getNamespaceURI();
	}

	public String xmlText() {
		return XmlBeanUtil.xmlText(proc, false);
	}

	public String getNProt() {
		return proc.getRetEvento().getInfEvento().getNProt();
	}

	public String getNSeqEvento() {
		return proc.getRetEvento().getInfEvento().getNSeqEvento();
	}

	public String getDhEvento() {
		return proc.getEvento().getInfEvento().getDhEvento();
	}

	public String getDhRegEvento() {
		return proc.getRetEvento().getInfEvento().getDhRegEvento();
	}

	public Integer getTpAmb() {
		// intValue() turns the tpAmb value into the int that is boxed as the Integer the interface
		// declares.
		return proc.getRetEvento().getInfEvento().getTpAmb().intValue();
	}

	public String getTpEvento() {
		return proc.getRetEvento().getInfEvento().getTpEvento();
	}

	public String getVerAplic() {
		return proc.getRetEvento().getInfEvento().getVerAplic();
	}

	public String getCStat() {
		return proc.getRetEvento().getInfEvento().getCStat();
	}

}
