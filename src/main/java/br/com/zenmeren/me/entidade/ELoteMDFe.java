/*
 * Maps the MDFe-specific lot as a subclass of ELotePojo in table md_lote, joined to the parent row
 * by id_lote and held in a read-write second-level cache. It binds the inherited generic lot
 * members to MDFe types through a one-to-many child mapping and factory methods, and it fixes the
 * model to MDFE.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "md_lote")
@PrimaryKeyJoinColumn(name = "id_lote")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ELoteMDFe extends ELotePojo {

	private static final long serialVersionUID = -1477347529423591819L;

	public ELoteMDFe() {
		super();
	}

	/**
	 * Casts the inherited list to the MDFe link type. Children are mapped by their lote property,
	 * and every operation cascades from the lot to them.
	 */
	@Override
	@OneToMany(mappedBy = "lote", targetEntity = EMDFeLoteMDFe.class, cascade = CascadeType.ALL)
	public List<EMDFeLoteMDFe> getListLoteMensagemEletronica() {
		return (List<EMDFeLoteMDFe>) listLoteMensagemEletronica;
	}

	/**
	 * Factory overrides let shared lot code create MDFe-specific messages and lot links without
	 * knowing the concrete types.
	 */
	@Override
	public EMDFe newMensagemEletronica() {
		return new EMDFe();
	}

	@Override
	public EMDFeLoteMDFe newLoteMensagemEletronica() {
		return new EMDFeLoteMDFe();
	}

	/**
	 * Not persisted; every instance of this class reports MODELO_ME.MDFE.
	 */
	@Override
	@Transient
	public MODELO_ME getModelo() {
		return MODELO_ME.MDFE;
	}
}
