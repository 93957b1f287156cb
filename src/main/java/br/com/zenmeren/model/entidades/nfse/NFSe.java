package br.com.zenmeren.model.entidades.nfse;

import br.com.zenmeren.model.entidades.dfe.DFe;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * NFS-e do modelo novo de dados (tabela dfe).
 */
@Entity
@DiscriminatorValue("NFSE")
public class NFSe extends DFe {

	/**
	 * No columns of its own; only the discriminator NFSE sets it apart.
	 */
	private static final long serialVersionUID = 1L;
}
