/*
 * JPA entity whose only data is a list of document strings, stored as an element collection. Each
 * entry is one row in grupo_cpf_cnpj_list, keyed by id_grupo_cpf_cnpj, with no entity of its own.
 */
package br.com.zenmeren.nfe.entidade;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.utils.core.domain.base.TransferObject;

/**
 * Grupo de CPF/CNPJ (completos ou raizes) usado nos vinculos de entrega
 * (EGrupoCpfCnpjVinculoEntrega). Tabelas grupo_cpf_cnpj e grupo_cpf_cnpj_list, lidas por SQL
 * nativo em GrupoEmitDestTranspAssemblyStrategy.
 */
@Entity
@Table(name = "grupo_cpf_cnpj")
public class EGrupoCpfCnpj extends TransferObject<Long> {

	private static final long serialVersionUID = -7712358301466541040L;

	/**
	 * Starts empty; entries are plain strings that the column limits to 14 characters, and a List
	 * does not reject duplicates.
	 */
	private List<String> cpfCnpjs = new ArrayList<String>();

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_grupo_cpf_cnpj")
	@SequenceGenerator(name = "seq_id_grupo_cpf_cnpj", allocationSize = 1, sequenceName = "seq_id_grupo_cpf_cnpj")
	@Column(name = "id_grupo_cpf_cnpj")
	public Long getId() {
		return id;
	}

	/**
	 * The rows belong to the group, so replacing or clearing this list rewrites the collection
	 * table rows on flush.
	 */
	@ElementCollection
	@CollectionTable(name = "grupo_cpf_cnpj_list", joinColumns = @JoinColumn(name = "id_grupo_cpf_cnpj"))
	@Column(name = "cpf_cnpj", length = 14)
	public List<String> getCpfCnpjs() {
		return cpfCnpjs;
	}

	public void setCpfCnpjs(List<String> cpfCnpjs) {
		this.cpfCnpjs = cpfCnpjs;
	}
}
