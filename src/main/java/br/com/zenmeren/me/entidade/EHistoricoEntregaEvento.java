/*
 * Defines a delivery history for an event. It is stored in the same table as EHistoricoEntrega
 * under the discriminator value historico_entrega_evt and adds an event type code in cod_tipo_evt.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.recebe.entidade.ORIGEM_ENTREGA;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

@Entity
@DiscriminatorValue(value = "historico_entrega_evt")
public class EHistoricoEntregaEvento extends EHistoricoEntrega {

	private static final long serialVersionUID = 1413074060020576399L;

	private Long codTipoEvt;

	EHistoricoEntregaEvento() {
	};

	/**
	 * The superclass constructor checks the four shared values; codTipoEvt is not checked and may
	 * be null.
	 */
	public EHistoricoEntregaEvento(Date dhEntrega, StatusEntrega status, ORIGEM_ENTREGA origem, EMeRecebida eMeRecebida,
			Long codTipoEvt) {
		super(dhEntrega, status, origem, eMeRecebida);
		this.codTipoEvt = codTipoEvt;
	}

	@Column(name = "cod_tipo_evt")
	public Long getCodTipoEvt() {
		return codTipoEvt;
	}

	/**
	 * Not persisted. It resolves the event type from the inherited getModelo result plus
	 * codTipoEvt, so it needs either a document type code or a linked received message.
	 */
	@Transient
	public TIPO_EVENTO_DFE getTipoEvento() {
		return TIPO_EVENTO_DFE.fromId(getModelo(), codTipoEvt);
	}

	public void setCodTipoEvt(Long codTipoEvt) {
		this.codTipoEvt = codTipoEvt;
	}
}
