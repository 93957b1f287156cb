/*
 * JPA entity for nfe_filial that links each branch to one EEmpresa and one EMunicipio through the
 * id_empresa and id_municipio columns. As in EEmpresa, the CNPJ is held as a UCpfCnpj and reaches
 * the cnpj_filial column only through the string property pair.
 */
package br.com.zenmeren.nfe.entidade;

import br.com.zenmeren.util.UCpfCnpj;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.utils.core.domain.base.TransferObject;

/**
 * Filial (estabelecimento emitente) de uma empresa (EEmpresa), identificada pelo CNPJ. A tabela nfe_filial
 * tambem e lida por SQL nativo (NConfiguracaoContingencia: id_filial, cnpj_filial).
 */
@Entity
@Table(name = "nfe_filial")
public class EFilial extends TransferObject<Long> {

	private static final long serialVersionUID = -1738035612260443412L;

	private UCpfCnpj cnpj;
	private EMunicipio eMunicipio;
	private EEmpresa eEmpresa;

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_filial")
	@SequenceGenerator(name = "seq_id_filial", allocationSize = 1, sequenceName = "seq_id_filial")
	@Column(name = "id_filial")
	public Long getId() {
		return id;
	}

	/**
	 * Not mapped; the value reaches the database only through getCnpjString.
	 */
	@Transient
	public UCpfCnpj getCnpj() {
		return cnpj;
	}

	public void setCnpj(UCpfCnpj cnpj) {
		this.cnpj = cnpj;
	}

	/**
	 * O CNPJ sem mascara, como gravado em cnpj_filial.
	 */
	@Column(name = "cnpj_filial", length = 14, nullable = false)
	public String getCnpjString() {
		return cnpj != null ? cnpj.getNoMask() : null;
	}

	/**
	 * The provider's entry point on load: blank or null text leaves the CNPJ null, and any other
	 * text is wrapped in a new UCpfCnpj.
	 */
	public void setCnpjString(String cnpj) {
		this.cnpj = StringUtils.isBlank(cnpj) ? null : new UCpfCnpj(cnpj);
	}

	/**
	 * Owning side of both relations: each join column is written from its field here.
	 */
	@ManyToOne
	@JoinColumn(name = "id_municipio")
	public EMunicipio getEMunicipio() {
		return eMunicipio;
	}

	public void setEMunicipio(EMunicipio eMunicipio) {
		this.eMunicipio = eMunicipio;
	}

	@ManyToOne
	@JoinColumn(name = "id_empresa")
	public EEmpresa getEEmpresa() {
		return eEmpresa;
	}

	public void setEEmpresa(EEmpresa eEmpresa) {
		this.eEmpresa = eEmpresa;
	}
}
