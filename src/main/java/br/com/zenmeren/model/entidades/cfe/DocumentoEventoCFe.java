package br.com.zenmeren.model.entidades.cfe;

import br.com.zenmeren.model.entidades.dfe.DocumentoEventoDFe;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * O XML do cancelamento de CF-e SAT (CFeCanc).
 */
@Entity
@DiscriminatorValue("CFE")
public class DocumentoEventoCFe extends DocumentoEventoDFe {

	/**
	 * In the shared table, these rows are told apart from other DocumentoEventoDFe kinds by the
	 * discriminator value CFE.
	 */
	private static final long serialVersionUID = 1L;
}
