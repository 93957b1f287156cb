/*
 * Embeddable, serializable pair of nullable Long protocol numbers, nProtIE and nProtEvento, each
 * with a plain getter and setter.
 */
package br.com.zenmeren.me.entidade.evento;

import java.io.Serializable;

import javax.persistence.Embeddable;

@Embeddable
public class EEventoCteCancIE implements Serializable {

	private static final long serialVersionUID = 7323692100754748314L;

	private Long nProtIE;

	private Long nProtEvento;

	public Long getnProtIE() {
		return nProtIE;
	}

	public void setnProtIE(Long nProtIE) {
		this.nProtIE = nProtIE;
	}

	public Long getnProtEvento() {
		return nProtEvento;
	}

	public void setnProtEvento(Long nProtEvento) {
		this.nProtEvento = nProtEvento;
	}

}
