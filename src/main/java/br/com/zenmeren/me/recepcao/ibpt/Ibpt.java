package br.com.zenmeren.me.recepcao.ibpt;

/**
 * Aliquotas aproximadas de tributos (tabela IBPT) de um codigo NCM: federal, estadual e municipal,
 * em fracao do valor do produto.
 */
public class Ibpt {

	private String codigo;

	/**
	 * Each rate multiplies the item value in IbptUtils, so a federal rate of 0.1 on an item worth
	 * 10.00 adds 1.00.
	 */
	private double federal;

	private double estadual;

	private double municipal;

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public double getFederal() {
		return federal;
	}

	public void setFederal(double federal) {
		this.federal = federal;
	}

	public double getEstadual() {
		return estadual;
	}

	public void setEstadual(double estadual) {
		this.estadual = estadual;
	}

	public double getMunicipal() {
		return municipal;
	}

	public void setMunicipal(double municipal) {
		this.municipal = municipal;
	}
}
