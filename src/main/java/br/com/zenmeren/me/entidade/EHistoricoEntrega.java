/*
 * Defines the JPA entity that records one delivery attempt of a received message: when it
 * happened, whether it succeeded, where it came from, and which received message it belongs to.
 * The public constructor requires those four values. Optional details such as user, converter,
 * deliverer, renamer, conditions and directory are then added through the chained with* methods or
 * plain setters. The document model comes from the stored document type code when that code is
 * set, and otherwise from the linked received message. Subclasses share the same table and are
 * told apart by a discriminator value.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.recebe.entidade.ORIGEM_ENTREGA;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "recebe_historico_entrega")
@DiscriminatorValue("historico_entrega")
@Inheritance
public class EHistoricoEntrega extends TransferObject<Long> {

	private static final long serialVersionUID = 1413074060020576399L;

	private Date dhEntrega;
	private StatusEntrega status;
	private ORIGEM_ENTREGA origem;
	private EUsuario usuario;
	private EMeRecebida eMeRecebida;
	private String conversor;
	private String entregador;
	private String renomeador;

	private String condicoes;
	private String diretorio;

	/**
	 * Raw document type code stored in cod_tipo_doc; getTipoDocumento and getModelo derive their
	 * values from it, and it may be null.
	 */
	Integer codTipoDoc;

	/**
	 * Delivery outcome. It is persisted by constant name (EnumType.STRING), so renaming a constant
	 * changes the stored text; value is only a display label.
	 */
	public static enum StatusEntrega {
		SUCESSO("Sucesso"), FALHA("Falha");

		private String value;

		private StatusEntrega(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public boolean isSucesso() {
			if (this == SUCESSO) {
				return true;
			} else {
				return false;
			}
		}

		public boolean isFalha() {
			if (this == FALHA) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * No-argument constructor for JPA, which fills the fields afterwards; it skips the null checks
	 * of the public constructor.
	 */
	EHistoricoEntrega() {
	}

	/**
	 * Throws if any of the four required values is null, and the message prints all four so the
	 * missing ones can be seen. dhEntrega, status and origem map to nullable=false columns.
	 */
	public EHistoricoEntrega(Date dhEntrega, StatusEntrega status, ORIGEM_ENTREGA origem, EMeRecebida eMeRecebida) {
		if (dhEntrega == null || status == null || origem == null || eMeRecebida == null) {
			throw new java.lang.IllegalArgumentException(
					String.format("dhEntrega: %s, status: %s, origem: %s, MERecebida: %s", dhEntrega, status, origem,
							eMeRecebida));
		}

		this.dhEntrega = dhEntrega;
		this.status = status;
		this.origem = origem;
		this.eMeRecebida = eMeRecebida;
	}

	/**
	 * Ids come from the seq_id_hist_entrega sequence with allocationSize 1, so each new row takes
	 * one sequence value without preallocating a block.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_hist_entrega")
	@SequenceGenerator(name = "seq_id_hist_entrega", allocationSize = 1, sequenceName = "seq_id_hist_entrega")
	@Column(name = "id_hist_entrega")
	public Long getId() {
		return id;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "dh_entrega", nullable = false)
	public Date getDhEntrega() {
		return dhEntrega;
	}

	public void setDhEntrega(Date dhEntrega) {
		this.dhEntrega = dhEntrega;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "status", nullable = false)
	public StatusEntrega getStatus() {
		return status;
	}

	public void setStatus(StatusEntrega status) {
		this.status = status;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "origem", nullable = false)
	public ORIGEM_ENTREGA getOrigem() {
		return origem;
	}

	public void setOrigem(ORIGEM_ENTREGA origem) {
		this.origem = origem;
	}

	@OneToOne
	@JoinColumn(name = "usuario")
	public EUsuario getUsuario() {
		return usuario;
	}

	public void setUsuario(EUsuario usuario) {
		this.usuario = usuario;
	}

	@ManyToOne
	@JoinColumn(name = "id_mensagem_recebida")
	public EMeRecebida geteMeRecebida() {
		return eMeRecebida;
	}

	public void seteMeRecebida(EMeRecebida eMeRecebida) {
		this.eMeRecebida = eMeRecebida;
	}

	@Column(name = "conversor")
	public String getConversor() {
		return conversor;
	}

	public void setConversor(String conversor) {
		this.conversor = conversor;
	}

	@Column(name = "entregador")
	public String getEntregador() {
		return entregador;
	}

	public void setEntregador(String entregador) {
		this.entregador = entregador;
	}

	@Column(name = "renomeador")
	public String getRenomeador() {
		return renomeador;
	}

	public void setRenomeador(String renomeador) {
		this.renomeador = renomeador;
	}

	@Column(name = "condicoes", length = 1000)
	public String getCondicoes() {
		return condicoes;
	}

	public void setCondicoes(String condicoes) {
		this.condicoes = condicoes;
	}

	@Column(name = "diretorio", length = 255)
	public String getDiretorio() {
		return diretorio;
	}

	public void setDiretorio(String diretorio) {
		this.diretorio = diretorio;
	}

	@Column(name = "cod_tipo_doc")
	public Integer getCodTipoDoc() {
		return codTipoDoc;
	}

	/**
	 * Not persisted. It returns null when no code is stored; otherwise it maps the code through
	 * TIPO_DOCUMENTO.fromValue.
	 */
	@Transient
	public TIPO_DOCUMENTO getTipoDocumento() {
		return codTipoDoc != null ? TIPO_DOCUMENTO.fromValue(codTipoDoc) : null;
	}

	public void setCodTipoDoc(Integer codTipoDoc) {
		this.codTipoDoc = codTipoDoc;
	}

	/**
	 * Not persisted. The document type's model takes precedence. When codTipoDoc is null, tpDoc is
	 * null and the model is read from the linked received message, so that link must be set in
	 * that case.
	 */
	@Transient
	public MODELO_ME getModelo() {
		TIPO_DOCUMENTO tpDoc = getTipoDocumento();
		return tpDoc != null ? tpDoc.getModelo() : geteMeRecebida().getModelo();
	}

	/**
	 * Each with* method sets one optional field and returns this, so calls can be chained after
	 * the constructor, e.g. new EHistoricoEntrega(d, s, o, m).withUsuario(u).withDiretorio(dir).
	 */
	public EHistoricoEntrega withUsuario(EUsuario usuario) {
		this.usuario = usuario;
		return this;
	}

	public EHistoricoEntrega withConversor(String conversor) {
		this.conversor = conversor;
		return this;
	}

	public EHistoricoEntrega withEntregador(String entregador) {
		this.entregador = entregador;
		return this;
	}

	public EHistoricoEntrega withRenomeador(String renomeador) {
		this.renomeador = renomeador;
		return this;
	}

	public EHistoricoEntrega withCondicoes(String condicoes) {
		this.condicoes = condicoes;
		return this;
	}

	public EHistoricoEntrega withDiretorio(String diretorio) {
		this.diretorio = diretorio;
		return this;
	}

	/**
	 * Prints the descriptive fields but leaves out id and codTipoDoc; usuario and eMeRecebida are
	 * shown through their own toString.
	 */
	@Override
	public String toString() {
		return new StringBuilder("EHistoricoEntrega [dhEntrega=").append(dhEntrega).append(", status=").append(status)
				.append(", origem=").append(origem).append(", usuario=").append(usuario).append(", eMeRecebida=")
				.append(eMeRecebida).append(", conversor=").append(conversor).append(", entregador=").append(entregador)
				.append(", renomeador=").append(renomeador).append(", condicoes=").append(condicoes)
				.append(", diretorio=").append(diretorio).append("]").toString();
	}
}
