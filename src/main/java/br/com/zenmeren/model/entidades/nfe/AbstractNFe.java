package br.com.zenmeren.model.entidades.nfe;

import br.com.zenmeren.model.entidades.dfe.DFe;

import javax.persistence.Column;
import javax.persistence.Entity;

/**
 * O que NF-e e NFC-e tem em comum: a mensagem do fisco (infProt/xMsg) que vai na impressao.
 */
@Entity
public abstract class AbstractNFe extends DFe {

	private static final long serialVersionUID = -5183325420806216513L;

	/**
	 * Stored in a column of length 1000; longer xMsg text does not fit.
	 */
	private String mensagemFisco;

	@Column(name = "mensagem_fisco", length = 1000)
	public String getMensagemFisco() {
		return mensagemFisco;
	}

	public void setMensagemFisco(String mensagemFisco) {
		this.mensagemFisco = mensagemFisco;
	}
}
