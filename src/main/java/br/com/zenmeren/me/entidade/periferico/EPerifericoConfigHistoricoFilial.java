/*
 * JPA entity for one branch-level configuration of a peripheral, keyed by a branch CNPJ and
 * holding a key/value map. Both the CNPJ object and the map are transient and are persisted
 * through string-valued properties. The map uses the line format and helpers of
 * EPerifericoConfigHistorico, with its own set of keys left out. Equality depends on the CNPJ text
 * and the map only, which decides how duplicates collapse in the hash set built by
 * PerifericoBind.unbind.
 */
package br.com.zenmeren.me.entidade.periferico;

import br.com.zenmeren.util.UCpfCnpj;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "periferico_config_filial")
public class EPerifericoConfigHistoricoFilial extends TransferObject<Long>{

	private static final long serialVersionUID = -3585495975421641166L;

	/**
	 * Separate from the parent class's list; only this key is dropped when this entity's map is
	 * written out.
	 */
	private static Set<String> chavesAIgnorar = new HashSet<>();
	
	static {
		chavesAIgnorar.add("CERTIFICADO_SENHA_OU_PIN");
	}
	
	private EPeriferico periferico;
	/**
	 * Transient; the cnpj_filial column holds the text returned by getNoMask instead.
	 */
	private UCpfCnpj cnpjFilial;
	private Date dataConfig;
	/**
	 * Nullable column; nothing in this class sets it except the setter.
	 */
	private Date dataInativacao;
	private Boolean ultimaConfigAtiva;
	private TreeMap<String, String> properties;
	
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_perifconfigfilial")
	@SequenceGenerator(name = "seq_id_perifconfigfilial", allocationSize = 1, sequenceName = "seq_id_perifconfigfilial")
	@Column(name = "id_perifericoconfig_filial")
	public Long getId() {
		return id;
	}

	@ManyToOne(cascade= {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
	@JoinColumn(name = "id_periferico", nullable = false)
	public EPeriferico getPeriferico() {
		return periferico;
	}

	@Transient
	public UCpfCnpj getCnpjFilial() {
		return cnpjFilial;
	}

	public void setCnpjFilial(UCpfCnpj cnpjFilial) {
		this.cnpjFilial = cnpjFilial;
	}
	
	@Transient
	public TreeMap<String, String> getProperties() {
		return properties;
	}

	public void setProperties(TreeMap<String, String> properties) {
		this.properties = properties;
	}
	
	@Column(name = "cnpj_filial", nullable = false)
	public String getCnpjFilialString() {
		return (cnpjFilial != null) ? cnpjFilial.getNoMask() : null;
	}

	public void setCnpjFilialString(String cnpjFilialString) {
		// A blank column value gives a null CNPJ, not an empty object.
		cnpjFilial = StringUtils.isNotBlank(cnpjFilialString) ? new UCpfCnpj(cnpjFilialString) : null;
	}
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_config", nullable = false)
	public Date getDataConfig() {
		return dataConfig;
	}

	public void setDataConfig(Date dataConfig) {
		this.dataConfig = dataConfig;
	}
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_inativacao")
	public Date getDataInativacao() {
		return dataInativacao;
	}

	public void setDataInativacao(Date dataInativacao) {
		this.dataInativacao = dataInativacao;
	}

	@Column(name = "ultima_config_ativa", nullable = false)
	public Boolean getUltimaConfigAtiva() {
		return ultimaConfigAtiva;
	}

	public void setUltimaConfigAtiva(Boolean ultimaConfigAtiva) {
		this.ultimaConfigAtiva = ultimaConfigAtiva;
	}
	
	@Column(name = "properties")
	public String getPropertiesString() {
		// Same format as the parent configuration, so the same parser reads it back in
		// setPropertiesString.
		return EPerifericoConfigHistorico.propertiesAsString(properties, chavesAIgnorar);
	}

	public void setPropertiesString(String propertiesString) {
		properties = EPerifericoConfigHistorico.stringAsProperties(propertiesString);
	}
	
	public void setPeriferico(EPeriferico periferico) {
		this.periferico = periferico;
	}
	
	@Override
	public boolean equals(Object objOther) {
		if (!(objOther instanceof EPerifericoConfigHistoricoFilial)) {
			return false;
		}
		EPerifericoConfigHistoricoFilial other = EPerifericoConfigHistoricoFilial.class.cast(objOther);
		// Both sides are reduced to getNoMask text, so two objects built from differently
		// formatted inputs still match if that text is equal. Owner and dates are not compared, so
		// configs for the same CNPJ and map on different peripherals are equal.
		return new EqualsBuilder()
				.append((cnpjFilial != null) ? cnpjFilial.getNoMask() : null,
						(other.cnpjFilial != null) ? other.cnpjFilial.getNoMask() : null)
				.append(properties, other.properties)
				.isEquals();
	}
	
	@Override
	public int hashCode() {
		// Hashes the same two values compared in equals.
		return new HashCodeBuilder(17, 11)
				.append((cnpjFilial != null) ? cnpjFilial.getNoMask() : null)
				.append(properties)
				.hashCode();
	}
	
}
