/*
 * Holds one installment read from an infPrazo element: number, due date and amount, all kept as
 * raw tag text without date or number parsing.
 */
package br.com.zenmeren.me.entidade.evento.pagto_opr;

import java.io.Serializable;

import org.dom4j.Element;

public class InfPagamentoAPrazo implements Serializable {
	
	/** tags */
	public static final String TAG_N_PARCELA="nParcela";
	public static final String TAG_D_VENC="dVenc";
	public static final String TAG_V_PARCELA="vParcela";

	/** uid */
	private static final long serialVersionUID = 2639261178570872655L;

	/** atributo correspondente a constante TAG_N_PARCELA */
	private String nParcela;
	/** atributo correspondente a constante TAG_D_VENC */
	private String dVenc;
	/** atributo correspondente a constante TAG_V_PARCELA */
	private String vParcela;
	
	/**
	 * A missing tag leaves its field null; a null element throws NullPointerException on the first
	 * read.
	 */
	public InfPagamentoAPrazo(Element infPrazo) {
		this.nParcela = infPrazo.elementText(TAG_N_PARCELA);
		this.dVenc = infPrazo.elementText(TAG_D_VENC);
		this.vParcela= infPrazo.elementText(TAG_V_PARCELA);
	}

	public String getnParcela() {
		return nParcela;
	}
	
	public String getdVenc() {
		return dVenc;
	}
	
	public String getvParcela() {
		return vParcela;
	}
	
	
	
}
