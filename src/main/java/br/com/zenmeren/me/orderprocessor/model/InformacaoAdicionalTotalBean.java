/*
 * Holds the two optional Double amounts vDescSubtot and vAcresSubtot that OrderBean keeps as
 * informacaoAdicionalDoTotal; unset values stay null.
 */
package br.com.zenmeren.me.orderprocessor.model;

public class InformacaoAdicionalTotalBean {
	private Double vDescSubtot;
	private Double vAcresSubtot;

	public Double getvDescSubtot() {
		return vDescSubtot;
	}

	public void setvDescSubtot(Double vDescSubtot) {
		this.vDescSubtot = vDescSubtot;
	}

	public Double getvAcresSubtot() {
		return vAcresSubtot;
	}

	public void setvAcresSubtot(Double vAcresSubtot) {
		this.vAcresSubtot = vAcresSubtot;
	}
}
