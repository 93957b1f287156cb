package br.com.zenmeren.model.entidades.nfe;

import br.com.zenmeren.model.entidades.dfe.EventoDFe;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Evento de NF-e ou NFC-e (carta de correcao, cancelamento, EPEC ...) do modelo novo de dados.
 */
@Entity
@DiscriminatorValue("NFE")
public class EventoNFe extends EventoDFe {

	/**
	 * No columns of its own; only the discriminator sets it apart in the event table.
	 */
	private static final long serialVersionUID = 1L;
}
