/*
 * JPA entity for nfe_parametros_cliente: each row ties one client to one branch and carries three
 * send flags. It is the owning side of ECliente.parametros, so id_cliente is written from the
 * cliente field here.
 */
package br.com.zenmeren.nfe.entidade;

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
 * O que um cliente recebe dos documentos emitidos por uma filial: a NF-e, o DANFE, o boleto.
 */
@Entity
@Table(name = "nfe_parametros_cliente")
public class EParametrosCliente extends TransferObject<Long> {

	private static final long serialVersionUID = 3379416553614707210L;

	private ECliente cliente;
	/**
	 * The branch whose documents these flags apply to, stored in id_filial.
	 */
	private EFilial filial;
	/**
	 * Boolean wrappers, so each flag can be null as well as true or false. Unboxing a null flag
	 * into a boolean throws NullPointerException, so callers must test for null first.
	 */
	private Boolean enviarNfe;
	private Boolean enviarDanfe;
	private Boolean enviarBoleto;

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_parametros_cliente")
	@SequenceGenerator(name = "seq_id_parametros_cliente", allocationSize = 1, sequenceName = "seq_id_parametros_cliente")
	@Column(name = "id_parametros_cliente")
	public Long getId() {
		return id;
	}

	@ManyToOne
	@JoinColumn(name = "id_cliente")
	public ECliente getCliente() {
		return cliente;
	}

	public void setCliente(ECliente cliente) {
		this.cliente = cliente;
	}

	@ManyToOne
	@JoinColumn(name = "id_filial")
	public EFilial getFilial() {
		return filial;
	}

	public void setFilial(EFilial filial) {
		this.filial = filial;
	}

	@Column(name = "enviar_nfe")
	public Boolean getEnviarNfe() {
		return enviarNfe;
	}

	public void setEnviarNfe(Boolean enviarNfe) {
		this.enviarNfe = enviarNfe;
	}

	@Column(name = "enviar_danfe")
	public Boolean getEnviarDanfe() {
		return enviarDanfe;
	}

	public void setEnviarDanfe(Boolean enviarDanfe) {
		this.enviarDanfe = enviarDanfe;
	}

	@Column(name = "enviar_boleto")
	public Boolean getEnviarBoleto() {
		return enviarBoleto;
	}

	public void setEnviarBoleto(Boolean enviarBoleto) {
		this.enviarBoleto = enviarBoleto;
	}
}
