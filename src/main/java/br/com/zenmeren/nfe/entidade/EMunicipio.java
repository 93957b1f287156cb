/*
 * JPA entity for nfe_municipio that holds a name and a UF. The UF object is transient and is
 * stored as its sigla in a two-character column through the string getter and setter.
 */
package br.com.zenmeren.nfe.entidade;

import br.com.zenmeren.util.UF;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.utils.core.domain.base.TransferObject;

/**
 * Municipio de uma filial; a UF e gravada pela sigla.
 */
@Entity
@Table(name = "nfe_municipio")
public class EMunicipio extends TransferObject<Long> {

	private static final long serialVersionUID = 3921184706622194553L;

	private String nomeMunicipio;
	private UF uf;

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_municipio")
	@SequenceGenerator(name = "seq_id_municipio", allocationSize = 1, sequenceName = "seq_id_municipio")
	@Column(name = "id_municipio")
	public Long getId() {
		return id;
	}

	@Column(name = "nome_municipio")
	public String getNomeMunicipio() {
		return nomeMunicipio;
	}

	public void setNomeMunicipio(String nomeMunicipio) {
		this.nomeMunicipio = nomeMunicipio;
	}

	@Transient
	public UF getUf() {
		return uf;
	}

	public void setUf(UF uf) {
		this.uf = uf;
	}

	/**
	 * Writes uf.getSigla(), or null when no UF is set.
	 */
	@Column(name = "uf", length = 2)
	public String getUfString() {
		return uf != null ? uf.getSigla() : null;
	}

	/**
	 * On load, a null column leaves the UF null; any other text goes through UF.fromSigla.
	 */
	public void setUfString(String sigla) {
		this.uf = sigla != null ? UF.fromSigla(sigla) : null;
	}
}
