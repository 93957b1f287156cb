package br.com.zenmeren.model.entidades.cfe;

import br.com.zenmeren.model.entidades.dfe.EventoDFe;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * Cancelamento de CF-e SAT, gravado como evento do CF-e: a chave do CFeCanc e o numero do cupom
 * cancelado.
 */
@Entity
@DiscriminatorValue("CFE")
public class EventoCFe extends EventoDFe {

	/**
	 * Shares the EventoDFe table and is told apart by the discriminator value CFE, as
	 * DocumentoEventoCFe is.
	 */
	private static final long serialVersionUID = 1L;

	private String chaveCancelamento;
	private Long numeroCancelamento;

	/**
	 * The column takes at most 44 characters.
	 */
	@Column(name = "chave_cancelamento", length = 44)
	public String getChaveCancelamento() {
		return chaveCancelamento;
	}

	public void setChaveCancelamento(String chaveCancelamento) {
		this.chaveCancelamento = chaveCancelamento;
	}

	@Column(name = "numero_cancelamento")
	public Long getNumeroCancelamento() {
		return numeroCancelamento;
	}

	public void setNumeroCancelamento(Long numeroCancelamento) {
		this.numeroCancelamento = numeroCancelamento;
	}
}
