/*
 * Concrete stored XML of an event, in table evento_dfe_documento, where the tipo_dfe column
 * separates subclasses. It owns the id_evento foreign key to EventoDFe, whose getDocumento is the
 * inverse side, and keeps its own copy of the event type code.
 */
package br.com.zenmeren.model.entidades.dfe;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

/**
 * O XML (procEvento) de um evento do modelo novo de dados.
 */
@Entity
@Table(name = "evento_dfe_documento")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "tipo_dfe")
public class DocumentoEventoDFe extends DocumentoDFe {

	private static final long serialVersionUID = -4511853577254812860L;

	private EventoDFe eventoDFe;
	private Long tipoEvento;

	/**
	 * This side writes id_evento, so setEventoDFe must be called for the link to be saved;
	 * EventoDFe.setDocumento alone does not store it.
	 */
	@OneToOne
	@JoinColumn(name = "id_evento")
	public EventoDFe getEventoDFe() {
		return eventoDFe;
	}

	public void setEventoDFe(EventoDFe eventoDFe) {
		this.eventoDFe = eventoDFe;
	}

	/**
	 * A separate copy of the event code; nothing here keeps it equal to the linked EventoDFe's
	 * tipoEvento.
	 */
	@Column(name = "tipo_evento")
	public Long getTipoEvento() {
		return tipoEvento;
	}

	public void setTipoEvento(Long tipoEvento) {
		this.tipoEvento = tipoEvento;
	}
}
