/*
 * Maps cfe_documento rows, each an XML tied to one CFe through id_cfe. Its dFe property is the
 * owning side of CFe.getDocumentos, which is mapped by the name "DFe".
 */
package br.com.zenmeren.model.entidades.cfe;

import br.com.zenmeren.model.entidades.dfe.DocumentoDFe;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Um XML de CF-e SAT (o CFe devolvido pelo SAT).
 */
@Entity
@Table(name = "cfe_documento")
public class DocumentoCFe extends DocumentoDFe {

	private static final long serialVersionUID = 7431190870312498812L;

	private CFe dFe;

	@ManyToOne
	@JoinColumn(name = "id_cfe")
	public CFe getDFe() {
		return dFe;
	}

	public void setDFe(CFe dFe) {
		this.dFe = dFe;
	}
}
