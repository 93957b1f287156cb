/*
 * Embeddable value holding the description, indicator and observation of a service-disagreement
 * event. It is filled either through setters or by reading a dom4j element.
 */
package br.com.zenmeren.me.entidade;

import java.io.Serializable;

import javax.persistence.Embeddable;

import org.dom4j.Element;

@Embeddable
public class EEventoPrestacaoServicoDesacordo implements Serializable
{
	private String	descEvento;
	private Integer	indDesacordoOper;
	private String	xObs;

	public EEventoPrestacaoServicoDesacordo()
	{
	}

	/**
	 * Reads the child evPrestDesacordo of elemento. If that child is absent, the first elementText
	 * call throws NullPointerException. A missing or non-numeric indDesacordoOper makes
	 * Integer.valueOf throw NumberFormatException. A missing xObs just leaves null.
	 */
	public EEventoPrestacaoServicoDesacordo(Element elemento)
	{
		/**
		 * <evPrestDesacordo>
		 * <descEvento>Desacordo com servicos prestados</descEvento>
		 * <indDesacordoOper>0</indDesacordoOper>
		 * <xObs>Teste de Desacordo</xObs>
		 * </evPrestDesacordo>
		 */

		Element evPrestDesacordo = elemento.element("evPrestDesacordo");

		setDescEvento(evPrestDesacordo.elementText("descEvento"));
		setIndDesacordoOper(Integer.valueOf(evPrestDesacordo.elementText("indDesacordoOper")));
		setxObs(evPrestDesacordo.elementText("xObs"));
	}

	public String getDescEvento()
	{
		return descEvento;
	}

	public void setDescEvento(String descEvento)
	{
		this.descEvento = descEvento;
	}

	public Integer getIndDesacordoOper()
	{
		return indDesacordoOper;
	}

	public void setIndDesacordoOper(Integer indDesacordoOper)
	{
		this.indDesacordoOper = indDesacordoOper;
	}

	public String getxObs()
	{
		return xObs;
	}

	public void setxObs(String xObs)
	{
		this.xObs = xObs;
	}
}
