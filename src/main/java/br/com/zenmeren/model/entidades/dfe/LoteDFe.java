package br.com.zenmeren.model.entidades.dfe;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * O lote do ERP em que o DF-e chegou.
 */
@Embeddable
public class LoteDFe implements Serializable {

	private static final long serialVersionUID = -1744921604021386227L;

	private Long idLote;

	/**
	 * Only the lote id is kept, as a column of the dfe row. No lote entity is mapped here.
	 */
	@Column(name = "id_lote")
	public Long getIdLote() {
		return idLote;
	}

	public void setIdLote(Long idLote) {
		this.idLote = idLote;
	}
}
