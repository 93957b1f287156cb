/*
 * A print event, stored as a row of the shared evento table with discriminator value evento_impr,
 * which adds an optional link to an EMensagemEletronicaPojo.
 */
package br.com.zenmeren.me.entidade;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity
@DiscriminatorValue(value = "evento_impr")
public class EEventoImpressao extends EEvento {

	private static final long serialVersionUID = -3139178505623156289L;

	private EMensagemEletronicaPojo mensagemEletronica;
	
	public EEventoImpressao() {
		
	}

	/**
	 * Called by EEvento.newInstance for EVENTO_IMPRESSAO.
	 */
	public EEventoImpressao(TipoEvento tipoEvento) {
		super(tipoEvento);
	}

	/**
	 * With optional=true a print event can be saved without a message; the foreign key is
	 * id_mensagem_eletronica.
	 */
	@ManyToOne(optional=true)
	@JoinColumn(name="id_mensagem_eletronica")
	public EMensagemEletronicaPojo getMensagemEletronica() {
		return mensagemEletronica;
	}

	public void setMensagemEletronica(EMensagemEletronicaPojo mensagemEletronica) {
		this.mensagemEletronica = mensagemEletronica;
	}
}
