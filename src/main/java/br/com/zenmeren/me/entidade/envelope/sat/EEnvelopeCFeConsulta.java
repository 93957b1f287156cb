/*
 * An envelope for a SAT query. Its identification is the inherited identification prefixed with
 * CONS-, and it carries the number of the session to query, which stays null until it is set.
 */
package br.com.zenmeren.me.entidade.envelope.sat;

public class EEnvelopeCFeConsulta extends EEnvelopeSat {
	private static final long serialVersionUID = 1L;

	private Integer numeroSessaoConsultar;

	@Override
	public String getIdentificacao() {
		return new StringBuilder("CONS").append('-').append(super.getIdentificacao()).toString();
	}

	public Integer getNumeroSessaoConsultar() {
		return numeroSessaoConsultar;
	}

	public void setNumeroSessaoConsultar(Integer numeroSessaoConsultar) {
		this.numeroSessaoConsultar = numeroSessaoConsultar;
	}

}
