/*
 * JPA entity for a peripheral, identified by a unique text identifier and persisted with a
 * sequence-generated id. It owns a cascading set of per-branch configurations that the child side
 * maps back through its periferico field. It also carries an active configuration and an active
 * connection record that are never stored on this row; callers such as PerifericoBind.unbind and
 * EPerifericoRegistroConexao.novoRegistro fill them in.
 */
package br.com.zenmeren.me.entidade.periferico;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "periferico")
public class EPeriferico extends TransferObject<Long>{

	private static final long serialVersionUID = -5360523854150632526L;

	/**
	 * Sole key for equals and hashCode, and a unique non-null column, so changing it on an
	 * instance held in a hash set breaks lookups.
	 */
	private String identificacaoUnica;
	/**
	 * Transient: it lives only in memory and is lost when the entity is reloaded.
	 */
	private EPerifericoConfigHistorico configAtiva;
	private EPerifericoRegistroConexao registroConexaoAtivo;
	/**
	 * Inverse side of the relation; rows are linked by each child's periferico field, not by
	 * adding to this set alone.
	 */
	private Set<EPerifericoConfigHistoricoFilial> setConfigFiliais;
	
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_periferico")
	@SequenceGenerator(name = "seq_id_periferico", allocationSize = 1, sequenceName = "seq_id_periferico")
	@Column(name = "id_periferico", nullable = false)
	public Long getId() {
		return id;
	}
	
	@Column(name = "identificacao_unica", nullable = false, unique = true)
	public String getIdentificacaoUnica() {
		return identificacaoUnica;
	}

	public void setIdentificacaoUnica(String identificacaoUnica) {
		this.identificacaoUnica = identificacaoUnica;
	}

	@OneToMany(cascade= CascadeType.ALL, mappedBy = "periferico")
	public Set<EPerifericoConfigHistoricoFilial> getSetConfigFiliais() {
		// Created lazily so callers always get a set, in insertion order; PerifericoBind.bind
		// iterates it without a null check.
		if (setConfigFiliais == null) {
			setConfigFiliais = new LinkedHashSet<EPerifericoConfigHistoricoFilial>();
		}
		return setConfigFiliais;
	}

	public void setSetConfigFiliais(Set<EPerifericoConfigHistoricoFilial> setConfigFiliais) {
		this.setConfigFiliais = setConfigFiliais;
	}

	@Transient
	public EPerifericoConfigHistorico getConfigAtiva() {
		return configAtiva;
	}

	public void setConfigAtiva(EPerifericoConfigHistorico configAtiva) {
		this.configAtiva = configAtiva;
	}

	@Transient
	public EPerifericoRegistroConexao getRegistroConexaoAtivo() {
		return registroConexaoAtivo;
	}

	public void setRegistroConexaoAtivo(EPerifericoRegistroConexao registroConexaoAtivo) {
		this.registroConexaoAtivo = registroConexaoAtivo;
	}

	@Override
	public boolean equals(Object objOther) {
		// Only identificacaoUnica is compared, so two unsaved instances whose identifiers are both
		// null count as equal.
		if (!(objOther instanceof EPeriferico)) {
			return false;
		}
		EPeriferico other = EPeriferico.class.cast(objOther);
		return new EqualsBuilder()
				.append(identificacaoUnica, other.identificacaoUnica)
				.isEquals();
	}
	
	@Override
	public int hashCode() {
		// Built from the same single field as equals, keeping equal instances on equal hashes.
		return new HashCodeBuilder(97, 29)
				.append(identificacaoUnica)
				.hashCode();
	}
	
	@Override
	public String toString() {
		return new StringBuilder(EPeriferico.class.getSimpleName())
				.append(" [")
				.append("identificacaoUnica=")
				.append(identificacaoUnica)
				.append("]")
				.toString();
	}

}
