package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Ligacao de uma NF-e (ou NFC-e) a um lote, como ECTeLoteCTe e EMDFeLoteMDFe para CT-e e MDF-e.
 */
@Entity
@Table(name = "nf_lote_nfe")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@PrimaryKeyJoinColumn(name = "id_lote_mensagem_eletronica")
public class ENFeLoteNFePojo extends ELoteMensagemEletronicaPojo {

	private static final long serialVersionUID = -4528716245120187035L;

	public ENFeLoteNFePojo() {
		super();
	}

	public ENFeLoteNFePojo(ELoteNFe lote) {
		this();
		setLote(lote);
	}

	/**
	 * The mapping sits on the getter, so JPA reads this as a property. The cast assumes the
	 * inherited lote field holds an ELoteNFe; any other lot type throws ClassCastException here.
	 */
	@Override
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "lote_id")
	public ELoteNFe getLote() {
		return (ELoteNFe) lote;
	}

	/**
	 * CascadeType.ALL includes REMOVE, so deleting this link also deletes the NF-e it points to.
	 */
	@Override
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "nfe_id")
	public ENFe getMensagemEletronica() {
		return (ENFe) mensagemEletronica;
	}

	/**
	 * NF-e ou NFC-e, pelo documento; sem documento, pelo lote; sem os dois, NF-e.
	 */
	@Override
	@Transient
	protected MODELO_ME getModelo() {
		// The document's own model outranks the lot's, so an NFC-e in a lot marked as NF-e still
		// reports NFC-e.
		if (mensagemEletronica != null && mensagemEletronica.getModelo() != null) {
			return mensagemEletronica.getModelo();
		}
		return lote != null && lote.getModelo() != null ? lote.getModelo() : MODELO_ME.NFE;
	}

}
