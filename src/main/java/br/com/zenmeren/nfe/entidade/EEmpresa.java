/*
 * JPA entity for nfe_empresa. The CNPJ root is held as a UCpfCnpj and kept out of the mapping by
 * @Transient; the provider persists it through the string getter and setter on cnpj_base instead.
 * The parameters relation is the inverse one-to-one (mappedBy empresa), so the id_empresa link is
 * stored by EParametrosEmpresa, and setting it only here changes nothing in the database.
 */
package br.com.zenmeren.nfe.entidade;

import br.com.zenmeren.util.UCpfCnpj;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.utils.core.domain.base.TransferObject;

/**
 * Empresa emitente, identificada pela raiz (8 digitos) do CNPJ; as filiais sao os
 * estabelecimentos. Os parametros (certificado, modelos de e-mail) ficam em EParametrosEmpresa.
 */
@Entity
@Table(name = "nfe_empresa")
public class EEmpresa extends TransferObject<Long> {

	private static final long serialVersionUID = 7286349012773961421L;

	private UCpfCnpj cnpjBase;
	private String razaoSocial;
	private String nomeExibicao;
	private EParametrosEmpresa parametros;

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_empresa")
	@SequenceGenerator(name = "seq_id_empresa", allocationSize = 1, sequenceName = "seq_id_empresa")
	@Column(name = "id_empresa")
	public Long getId() {
		return id;
	}

	@Transient
	public UCpfCnpj getCnpjBase() {
		return cnpjBase;
	}

	public void setCnpjBase(UCpfCnpj cnpjBase) {
		this.cnpjBase = cnpjBase;
	}

	/**
	 * Writes the unmasked form from getNoMask, or null when no CNPJ is set; since the column is
	 * not null, a company without a CNPJ cannot be saved.
	 */
	@Column(name = "cnpj_base", length = 14, nullable = false)
	public String getCnpjBaseString() {
		return cnpjBase != null ? cnpjBase.getNoMask() : null;
	}

	/**
	 * Called by the provider on load: blank or null text leaves the field null, and any other text
	 * is wrapped in a new UCpfCnpj.
	 */
	public void setCnpjBaseString(String cnpjBase) {
		this.cnpjBase = StringUtils.isBlank(cnpjBase) ? null : new UCpfCnpj(cnpjBase);
	}

	@Column(name = "razao_social")
	public String getRazaoSocial() {
		return razaoSocial;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	@Column(name = "nome_exibicao")
	public String getNomeExibicao() {
		return nomeExibicao;
	}

	public void setNomeExibicao(String nomeExibicao) {
		this.nomeExibicao = nomeExibicao;
	}

	@OneToOne(mappedBy = "empresa")
	public EParametrosEmpresa getParametros() {
		return parametros;
	}

	public void setParametros(EParametrosEmpresa parametros) {
		this.parametros = parametros;
	}
}
