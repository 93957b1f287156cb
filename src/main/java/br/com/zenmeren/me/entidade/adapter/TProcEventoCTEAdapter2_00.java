/*
 * Implements the adapter over the cte2_00 processed-event bean, whose event and reply sit under
 * eventoCTe and retEventoCTe rather than evento and retEvento. The constructor casts once, and
 * each getter then walks a fixed path. The event time is taken from eventoCTe.infEvento; the
 * protocol, sequence, status, environment, type and application version are taken from
 * retEventoCTe.infEvento.
 */
package br.com.zenmeren.me.entidade.adapter;

import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.cte2_00.TProcEvento;

import org.apache.xmlbeans.XmlObject;

@Deprecated
public class TProcEventoCTEAdapter2_00 implements TProcEventoAdapter {

	private final TProcEvento proc;
	
	/**
	 * Throws ClassCastException for anything other than a cte2_00 TProcEvento.
	 */
	public TProcEventoCTEAdapter2_00(XmlObject proc) {
		this.proc = (TProcEvento) proc;
	}

	public String getRetEventoVersao() {
		return proc.getRetEventoCTe().getVersao().toString();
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
		return proc.getRetEventoCTe().getInfEvento().getNProt();
	}

	public String getNSeqEvento() {
		return proc.getRetEventoCTe().getInfEvento().getNSeqEvento();
	}

	public String getDhEvento() {
		return proc.getEventoCTe().getInfEvento().getDhEvento();
	}

	public String getDhRegEvento() {
		return proc.getRetEventoCTe().getInfEvento().getDhRegEvento();
	}

	public Integer getTpAmb() {
		// intValue() turns the tpAmb value into the Integer the interface returns.
		return proc.getRetEventoCTe().getInfEvento().getTpAmb().intValue();
	}

	public String getTpEvento() {
		return proc.getRetEventoCTe().getInfEvento().getTpEvento();
	}

	public String getVerAplic() {
		return proc.getRetEventoCTe().getInfEvento().getVerAplic();
	}

	public String getCStat() {
		return proc.getRetEventoCTe().getInfEvento().getCStat();
	}

}
