/*
 * Embeddable holder for a CT-e correction letter's list of corrections, which the event factory
 * reads when filling InfCorrecao entries.
 */
package br.com.zenmeren.me.entidade.evento;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Embeddable;
import javax.persistence.Transient;

@Embeddable
public class EEventoCTeCC implements Serializable {

	private static final long serialVersionUID = 4274801409221959179L;

	private final List<EEventoDFeInfCorrecao> infCorrecaoCCEventos;

	public EEventoCTeCC(final List<EEventoDFeInfCorrecao> infCorrecaoCCEventos){
		super();

		this.infCorrecaoCCEventos = infCorrecaoCCEventos;
	}

	/**
	 * Starts with an empty mutable list; the other constructor keeps the caller's list reference.
	 */
	public EEventoCTeCC(){
		super();

		this.infCorrecaoCCEventos = new ArrayList<EEventoDFeInfCorrecao>();
	}

	/**
	 * Transient, so JPA does not map the list through this getter; the live list is returned.
	 */
	@Transient
	public List<EEventoDFeInfCorrecao> getInfCorrecaoCCEventos() {
		return infCorrecaoCCEventos;
	}
}
