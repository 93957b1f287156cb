/*
 * Value holder for one freight payment component. At construction it copies the text of the type,
 * value and description child tags from a dom4j element, and it exposes them read-only.
 */
package br.com.zenmeren.me.entidade.evento.pagto_opr;

import java.io.Serializable;

import org.dom4j.Element;

public class CompomentePagamentoFrete implements Serializable {
	
	/** tags */
	public static final String TAG_TP_COMP="tpComp";
	public static final String TAG_V_COMP="vComp";
	public static final String TAG_X_COMP="xComp";
	
	/** uid */
	private static final long serialVersionUID = -3443519053671155867L;

	/** atributo correspondente a constante TAG_TP_COMP */
	private String tpComp;
	/** atributo correspondente a constante TAG_V_COMP */
	private String vComp;
	/** atributo correspondente a constante TAG_X_COMP */
	private String xComp;
	
	/**
	 * elementText returns null for an absent tag, so missing children leave fields null; the text
	 * is kept unparsed.
	 */
	public CompomentePagamentoFrete(Element comp) {
		this.tpComp=comp.elementText(TAG_TP_COMP);
		this.vComp= comp.elementText(TAG_V_COMP);
		this.xComp= comp.elementText(TAG_X_COMP);
	}

	public String getTpComp() {
		return tpComp;
	}

	public String getvComp() {
		return vComp;
	}

	public String getxComp() {
		return xComp;
	}
}
