/*
 * JPA entity for one saved configuration of a peripheral: who made it, when, an environment id and
 * a key/value map. The map itself is transient and reaches the database through
 * getPropertiesString/setPropertiesString as "key=value" lines joined by CRLF. The two static
 * helpers that do this conversion are also used by EPerifericoConfigHistoricoFilial and, through
 * both getters, by PerifericoBind. Keys in chavesAIgnorar are dropped on write, so they never
 * survive a save/load round trip.
 */
package br.com.zenmeren.me.entidade.periferico;

import br.com.zenmeren.util.Texto;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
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
@Table(name = "periferico_config_hist")
public class EPerifericoConfigHistorico extends TransferObject<Long>{

	private static final long serialVersionUID = 4541245904234459268L;
	
	/**
	 * Used both to join and to split; the two helpers only round-trip while they share this value.
	 */
	private static final String LINE_BREAK = "\r\n";

	/**
	 * Static and shared by every instance; these keys are left out of the stored text and so come
	 * back absent after loading.
	 */
	private static Set<String> chavesAIgnorar = new HashSet<String>();
	
	static {
		chavesAIgnorar.add("CONTINGENCIA_JUSTIFICATIVA");
		chavesAIgnorar.add("CONTINGENCIA_TIMESTAMP_INICIO");
		chavesAIgnorar.add("HTTP_SENHA");
	}

	private EPeriferico periferico;
	private String identificacaoAmbiente;
	private String nome;
	private String username;
	private Date dataConfig;
	private Boolean ultimaConfigAtiva;
	/**
	 * A TreeMap keeps keys sorted, so the same map always yields the same stored text.
	 */
	private TreeMap<String, String> properties;
	
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_perifconfig")
	@SequenceGenerator(name = "seq_id_perifconfig", allocationSize = 1, sequenceName = "seq_id_perifconfig")
	@Column(name = "id_perifericoconfig", nullable = false)
	public Long getId() {
		return id;
	}
	
	@Column(name = "username", nullable = false)
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_config", nullable = false)
	public Date getDataConfig() {
		return dataConfig;
	}

	public void setDataConfig(Date dataConfig) {
		this.dataConfig = dataConfig;
	}

	@Column(name = "ultima_config_ativa", nullable = false)
	public Boolean getUltimaConfigAtiva() {
		return ultimaConfigAtiva;
	}

	public void setUltimaConfigAtiva(Boolean ultimaConfigAtiva) {
		this.ultimaConfigAtiva = ultimaConfigAtiva;
	}
	
	@Transient
	public TreeMap<String, String> getProperties() {
		return properties;
	}

	public void setProperties(TreeMap<String, String> properties) {
		this.properties = properties;
	}
	
	@Column(name = "properties")
	public String getPropertiesString() {
		// Example: {A=1, HTTP_SENHA=x, B=2} is stored as "A=1\r\nB=2".
		return propertiesAsString(properties, chavesAIgnorar);
	}

	public void setPropertiesString(String propertiesString) {
		// Replaces the whole map; a blank column value leaves properties null rather than empty.
		properties = stringAsProperties(propertiesString);
	}
	
	@Column(name = "identificacao_ambiente")
	public String getIdentificacaoAmbiente() {
		return identificacaoAmbiente;
	}

	public void setIdentificacaoAmbiente(String identificacaoAmbiente) {
		this.identificacaoAmbiente = identificacaoAmbiente;
	}
	
	@ManyToOne(cascade= {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
	@JoinColumn(name = "id_periferico", nullable = false)
	public EPeriferico getPeriferico() {
		return periferico;
	}

	public void setPeriferico(EPeriferico periferico) {
		this.periferico = periferico;
	}

	/**
	 * A null map gives null, and an empty map, or one whose keys are all ignored, gives "". The
	 * separator is added only before an entry that is actually written, so skipped keys leave no
	 * blank lines.
	 */
	public static String propertiesAsString(TreeMap<String, String> myProperties, Set<String> myChavesAIgnorar) {
		if (myProperties == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean primeiro = true;
		for (Map.Entry<String, String> entry : myProperties.entrySet()) {
			if (myChavesAIgnorar.contains(entry.getKey())) {
				continue;
			}
			if (!primeiro) {
				sb.append(LINE_BREAK);
			}
			sb.append(entry.getKey()).append("=").append(entry.getValue());
			primeiro = false;
		}
		return sb.toString();
	}

	public static TreeMap<String, String> stringAsProperties(String myString) {
		// Blank input gives null, so a map stored as "" reads back as null, not as an empty map.
		if (StringUtils.isBlank(myString)) {
			return null;
		}
		TreeMap<String, String> map = new TreeMap<String, String>();
		final Set<String> set = Texto.splitTextoEmConjunto(myString, LINE_BREAK);
		for (String keyValue : set) {
			// Lines that contain no '=' after at least one character are dropped silently.
			if (!keyValue.matches(".+=.*")) {
				continue;
			}
			// The limit of 2 splits only at the first '=', so "URL=a=b" gives key "URL" and value
			// "a=b", and "K=" gives an empty value; a repeated key keeps the last value put.
			final String[] split = keyValue.split("\\=", 2);
			map.put(split[0], split[1]);
		}
		return map;
	}

	@Override
	public boolean equals(Object objOther) {
		if (!(objOther instanceof EPerifericoConfigHistorico)) {
			return false;
		}
		EPerifericoConfigHistorico other = EPerifericoConfigHistorico.class.cast(objOther);
		// Compares the owner (by its identifier), the username and the map; id, dates, name and
		// environment are ignored.
		return new EqualsBuilder()
				.append(periferico, other.periferico)
				.append(username, other.username)
				.append(properties, other.properties)
				.isEquals();
	}
	
	@Override
	public int hashCode() {
		// Uses the same three fields as equals.
		return new HashCodeBuilder(7, 59)
				.append(periferico)
				.append(username)
				.append(properties)
				.hashCode();
	}

	@Column(name = "nome", nullable = true)
	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}
	
}
