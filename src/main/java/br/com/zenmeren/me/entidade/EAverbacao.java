/*
 * Stores one row of table averbacao, linked to a required EMensagemEletronicaPojo through
 * id_mensagem_eletronica, with a seguradora, protocol, timestamp, status and description. JPA
 * reads the mapping from the getters, because @Id sits on getId, so every column annotation
 * belongs on a getter and not on a field. The with* methods set a value and return the same
 * instance so calls can be chained. withDescricaoFalha and withDescricaoSucesso also set the
 * status, so whichever status-setting call comes last in a chain wins.
 */
package br.com.zenmeren.me.entidade;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "averbacao")
public class EAverbacao extends TransferObject<Long> {

	private static final long serialVersionUID = -3875074975240889112L;

	private String seguradora;
	private EMensagemEletronicaPojo mensagemEletronica;
	private String protocolo;
	private Date data;
	private STATUS status;
	private String descricao;

	/**
	 * The id comes from the database sequence seq_id_averbacao with allocation size 1, so each
	 * insert draws exactly one sequence value. The id field itself is inherited from
	 * TransferObject.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_averbacao")
	@SequenceGenerator(name = "seq_id_averbacao", allocationSize = 1, sequenceName = "seq_id_averbacao")
	@Column(name = "id_averbacao")
	@Override
	public Long getId() {
		return this.id;
	}

	@Column(nullable = false)
	public String getSeguradora() {
		return seguradora;
	}

	@ManyToOne(optional = false)
	@JoinColumn(name = "id_mensagem_eletronica")
	public EMensagemEletronicaPojo getMensagemEletronica() {
		return mensagemEletronica;
	}

	@Column(name = "protocolo")
	public String getProtocolo() {
		return protocolo;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data", nullable = false)
	public Date getData() {
		return data;
	}

	/**
	 * The status is stored as the enum constant's name, so renaming a STATUS constant stops
	 * existing rows from loading, while reordering the constants does not affect them.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "status", nullable = false)
	public STATUS getStatus() {
		return status;
	}

	/**
	 * The column is declared with length 3500, so descriptions longer than that exceed the
	 * declared column size.
	 */
	@Column(length = 3500)
	public String getDescricao() {
		return descricao;
	}

	public void setSeguradora(final String seguradora) {
		this.seguradora = seguradora;
	}

	public void setMensagemEletronica(final EMensagemEletronicaPojo mensagemEletronica) {
		this.mensagemEletronica = mensagemEletronica;
	}

	public void setProtocolo(final String protocolo) {
		this.protocolo = protocolo;
	}

	public void setData(final Date data) {
		this.data = data;
	}

	public void setStatus(final STATUS status) {
		this.status = status;
	}

	public void setDescricao(final String descricao) {
		this.descricao = descricao;
	}

	public EAverbacao withSeguradora(final String seguradora) {
		this.setSeguradora(seguradora);
		return this;
	}
	
	public EAverbacao withStatus(final STATUS status) {
		this.setStatus(status);
		return this;
	}
	
	public EAverbacao withProtocolo(final String protocolo) {
		this.setProtocolo(protocolo);
		return this;
	}
	
	public EAverbacao withData(final Date data) {
		this.setData(data);
		return this;
	}
	
	/**
	 * Stores the text as the description and forces status FALHA. A later withStatus in the same
	 * chain overrides that status.
	 */
	public EAverbacao withDescricaoFalha(final String descricaoFalha) {
		this.setDescricao(descricaoFalha);
		this.setStatus(STATUS.FALHA);
		return this;
	}
	
	/**
	 * Stores the given text as the description and forces status SUCESSO, overwriting any status
	 * set earlier in the chain.
	 */
	public EAverbacao withDescricaoSucesso(final String descricaoFalha) {
		this.setDescricao(descricaoFalha);
		this.setStatus(STATUS.SUCESSO);
		return this;
	}
	
	public EAverbacao withMensagemEletronica(final EMensagemEletronicaPojo mensagemEletronica) {
		this.setMensagemEletronica(mensagemEletronica);
		return this;
	}

	@Override
	public String toString() {
		// Omits seguradora. The getNumeroProtocolo label prints the value of getProtocolo, and
		// mensagemEletronica is rendered through its own toString.
		return new StringBuilder(EAverbacao.class.getSimpleName())
				.append(" [getId()=").append(this.getId())
				.append(", getMensagemEletronica()=").append(this.getMensagemEletronica())
				.append(", getNumeroProtocolo()=").append(this.getProtocolo())
				.append(", getData()=").append(this.getData())
				.append(", getStatus()=").append(this.getStatus())
				.append(", getDescricao()=").append(this.getDescricao())
				.append("]").toString();
	}

}
