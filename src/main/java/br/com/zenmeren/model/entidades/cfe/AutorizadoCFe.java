/*
 * Maps one row of cfe_autorizado, which links a document number to the CF-e it belongs to through
 * the id_cfe column. Ids come from seq_id_cfe_autorizado one value at a time. The dFe property is
 * the owning side of the autorizados collection, which CFe maps by the name "DFe".
 */
package br.com.zenmeren.model.entidades.cfe;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.utils.core.domain.base.TransferObject;

/**
 * CPF ou CNPJ autorizado a ver o CF-e (emitente, destinatario ...).
 */
@Entity
@Table(name = "cfe_autorizado")
public class AutorizadoCFe extends TransferObject<Long> {

	private static final long serialVersionUID = 5310279139407440719L;

	private CFe dFe;
	private String documentoAutorizado;

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_cfe_autorizado")
	@SequenceGenerator(name = "seq_id_cfe_autorizado", allocationSize = 1, sequenceName = "seq_id_cfe_autorizado")
	@Column(name = "id_autorizado")
	public Long getId() {
		// The id field is inherited from TransferObject.
		return id;
	}

	/**
	 * This is the owning side, so id_cfe is written from this reference, and adding the row to
	 * CFe.getAutorizados alone leaves the column empty.
	 */
	@ManyToOne
	@JoinColumn(name = "id_cfe")
	public CFe getDFe() {
		return dFe;
	}

	public void setDFe(CFe dFe) {
		this.dFe = dFe;
	}

	/**
	 * Stored exactly as given, with no format check in this class.
	 */
	@Column(name = "documento_autorizado")
	public String getDocumentoAutorizado() {
		return documentoAutorizado;
	}

	public void setDocumentoAutorizado(String documentoAutorizado) {
		this.documentoAutorizado = documentoAutorizado;
	}
}
