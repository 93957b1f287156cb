/*
 * Embeddable, serializable pair of nullable Long protocol numbers, nProtCE and nProtEvento, each
 * with a plain getter and setter.
 */
package br.com.zenmeren.me.entidade.evento;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class EEventoCteCancCE implements Serializable {

	private static final long serialVersionUID = -3843886496522079030L;

	private Long nProtCE;

	private Long nProtEvento;

	public Long getnProtCE() {
		return nProtCE;
	}

	public void setnProtCE(Long nProtCE) {
		this.nProtCE = nProtCE;
	}

	public Long getnProtEvento() {
		return nProtEvento;
	}

	public void setnProtEvento(Long nProtEvento) {
		this.nProtEvento = nProtEvento;
	}

}
