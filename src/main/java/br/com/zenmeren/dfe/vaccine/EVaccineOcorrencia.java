/*
 * JPA entity for one occurrence in a Vaccine return, stored under its parent EVaccineRetorno and
 * owning a list of EVaccineSugestao rows. The static from copies an IVaccineOccurrence into a new
 * entity and turns each suggestion string into a child row; getSugestoes does the reverse and
 * hands callers plain strings. The child list is mapped through getListaSugestoes with all
 * operations cascaded, so persisting the occurrence persists its suggestions.
 */
package br.com.zenmeren.dfe.vaccine;

import br.com.zenmeren.dfe.vaccinne.model.IVaccineOccurrence;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.utils.core.domain.base.TransferObject;

/**
 * @see IVaccineOccurrence
 */
@Entity
@Table(name = "vaccine_retorno_ocor")
public class EVaccineOcorrencia extends TransferObject<Long> implements IVaccineOccurrence {

	private static final long serialVersionUID = 4397580685726270247L;

	private static final String SEQ_ID_VACCINE_RETORNO_OCOR = "seq_id_vaccine_retorno_ocor";

	private EVaccineRetorno vaccineRetorno;

	private Long sequencial;

	private String identificacao;

	private String nome;

	private String descricao;

	private Short nItemXml;

	private String infoXml;

	private List<EVaccineSugestao> sugestoes;

	/**
	 * The parent is set even when ocorrencia is null, giving an entity that holds only its link to
	 * the return; a null suggestion list adds no children.
	 */
	public static EVaccineOcorrencia from(IVaccineOccurrence ocorrencia, EVaccineRetorno retorno) {
		EVaccineOcorrencia eOcorrencia = new EVaccineOcorrencia();
		eOcorrencia.setVaccineRetorno(retorno);
		if (ocorrencia != null) {
			eOcorrencia.setSequencialOcorrencia(ocorrencia.getSequencialOcorrencia());
			eOcorrencia.setIdentificacaoOcorrencia(ocorrencia.getIdentificacaoOcorrencia());
			eOcorrencia.setNomeOcorrencia(ocorrencia.getNomeOcorrencia());
			eOcorrencia.setDescricaoOcorrencia(ocorrencia.getDescricaoOcorrencia());
			eOcorrencia.setNItemXml(ocorrencia.getNItemXml());
			eOcorrencia.setInfoXml(ocorrencia.getInfoXml());
			if (ocorrencia.getSugestoes() != null) {
				for (String suges : ocorrencia.getSugestoes()) {
					// The new occurrence is passed to the child's factory because the relation is
					// owned by the child's vaccineOcorrencia side, so the foreign key is written
					// from there.
					eOcorrencia.addSugestao(EVaccineSugestao.from(eOcorrencia, suges));
				}
			}
		}
		return eOcorrencia;
	}

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ_ID_VACCINE_RETORNO_OCOR)
	@SequenceGenerator(name = SEQ_ID_VACCINE_RETORNO_OCOR, allocationSize = 1, sequenceName = SEQ_ID_VACCINE_RETORNO_OCOR)
	@Column(name = "id_vaccine_retorno_ocor")
	public Long getId() {
		return this.id;
	}

	/**
	 * Join column id_vaccine_retorno ties each occurrence to its return.
	 */
	@ManyToOne
	@JoinColumn(name = "id_vaccine_retorno")
	public EVaccineRetorno getVaccineRetorno() {
		return vaccineRetorno;
	}

	public void setVaccineRetorno(EVaccineRetorno vaccineRetorno) {
		this.vaccineRetorno = vaccineRetorno;
	}

	@Override
	@Column(name = "sequencial_ocorrencia", nullable = false)
	public Long getSequencialOcorrencia() {
		return this.sequencial;
	}

	public void setSequencialOcorrencia(Long sequencial) {
		this.sequencial = sequencial;
	}

	@Override
	@Lob
	@Column(name = "identificacao_ocorrencia")
	public String getIdentificacaoOcorrencia() {
		return this.identificacao;
	}

	public void setIdentificacaoOcorrencia(String identificacao) {
		this.identificacao = identificacao;
	}

	@Override
	@Lob
	@Column(name = "nome_ocorrencia")
	public String getNomeOcorrencia() {
		return this.nome;
	}

	public void setNomeOcorrencia(String nome) {
		this.nome = nome;
	}

	@Override
	@Lob
	@Column(name = "descricao_ocorrencia")
	public String getDescricaoOcorrencia() {
		return this.descricao;
	}

	public void setDescricaoOcorrencia(String descricao) {
		this.descricao = descricao;
	}

	@Override
	@Column(name = "numero_item_xml")
	public Short getNItemXml() {
		return this.nItemXml;
	}

	public void setNItemXml(Short nItemXml) {
		this.nItemXml = nItemXml;
	}

	@Override
	@Lob
	@Column(name = "info_xml")
	public String getInfoXml() {
		return this.infoXml;
	}

	public void setInfoXml(String infoXml) {
		this.infoXml = infoXml;
	}

	@Override
	@Transient
	public List<String> getSugestoes() {
		// Builds a fresh list on each call and skips null children, so edits to it never reach the
		// entity; with no children the result is empty, never null.
		List<String> sugestoesString = new ArrayList<String>();
		if (this.sugestoes != null) {
			for (EVaccineSugestao eSugestao : this.sugestoes) {
				if (eSugestao != null) {
					sugestoesString.add(eSugestao.getSugestao());
				}
			}
		} else {
			return sugestoesString;
		}
		return sugestoesString;
	}

	@Transient
	public String getXml() {
		return "";
	}

	@Transient
	public boolean addSugestao(EVaccineSugestao sugestao) {
		// A null suggestion is ignored and reported as false; the list is created on first use, so
		// adding works before any list has been set.
		if (sugestao != null) {
			if (this.sugestoes == null) {
				this.sugestoes = new ArrayList<EVaccineSugestao>();
			}
			return this.sugestoes.add(sugestao);
		}
		return false;
	}

	/**
	 * Cascade ALL and the read-write second-level cache apply to this collection; because of
	 * mappedBy, the child row holds the join column.
	 */
	@OneToMany(mappedBy = "vaccineOcorrencia", cascade = CascadeType.ALL)
	@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
	public List<EVaccineSugestao> getListaSugestoes() {
		return sugestoes;
	}

	/**
	 * Replaces the whole child list, and from and addSugestao then append to whatever list is held
	 * here.
	 */
	public void setListaSugestoes(List<EVaccineSugestao> sugestoes) {
		this.sugestoes = sugestoes;
	}

}
