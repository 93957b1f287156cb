/*
 * Mutable wrapper around a list of EBoleto; the constructor and setter store the given reference
 * uncopied, so null is accepted.
 */
package br.com.zenmeren.me.impressao.envelopes;

import br.com.zenmeren.me.entidade.EBoleto;

import java.util.List;

public final class EnvBoletoList {
	private List<EBoleto> boletos;

	public EnvBoletoList(List<EBoleto> boletos) {
		this.boletos = boletos;
	}

	public List<EBoleto> getBoletos() {
		return boletos;
	}

	public void setBoletos(List<EBoleto> boletos) {
		this.boletos = boletos;
	}
}
