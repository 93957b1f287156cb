package br.com.zenmeren.model.entidades.nfe;

import br.com.zenmeren.model.entidades.dfe.DFe;
import br.com.zenmeren.model.entidades.dfe.DocumentoDFe;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Um XML (nota, proc) de um DF-e do modelo novo. Guarda os XMLs da NF-e e, na mesma tabela, os dos
 * demais modelos da tabela dfe.
 */
@Entity
@Table(name = "dfe_documento")
public class DocumentoNFe extends DocumentoDFe {

	private static final long serialVersionUID = 3405003815926014385L;

	/**
	 * Typed as the base DFe, so a row can belong to any subtype in the dfe table. In JPQL the
	 * property name is DFe, the name the getter gives.
	 */
	private DFe dFe;

	@ManyToOne
	@JoinColumn(name = "id_dfe")
	public DFe getDFe() {
		return dFe;
	}

	public void setDFe(DFe dFe) {
		this.dFe = dFe;
	}
}
