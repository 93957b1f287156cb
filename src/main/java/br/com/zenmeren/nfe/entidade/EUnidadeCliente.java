/*
 * JPA entity for nfe_unidade_cliente: one document (full CNPJ, root or CPF) of a client, with its
 * e-mail addresses and send flags. It is the owning side of ECliente.unidades, so id_cliente is
 * written from the cliente field here. The document is stored as a raw string, and getCnpj only
 * derives a UCpfCnpj view from it.
 */
package br.com.zenmeren.nfe.entidade;

import br.com.zenmeren.util.UCpfCnpj;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.utils.core.domain.base.TransferObject;

/**
 * Unidade (estabelecimento, CNPJ completo, raiz ou CPF) de um cliente, com os e-mails que recebem
 * os documentos destinados a ela e o que enviar (PDF, XML, boleto).
 */
@Entity
@Table(name = "nfe_unidade_cliente")
public class EUnidadeCliente extends TransferObject<Long> {

	private static final long serialVersionUID = 2470447791383211707L;

	private ECliente cliente;
	/**
	 * A required column of at most 14 characters; the setter stores the text as given, without
	 * removing a mask.
	 */
	private String cnpjUnidade;
	private String emailPrincipal;
	private String emailsCopias;
	/**
	 * Primitive flags, false on a new instance.
	 */
	private boolean enviarPDF;
	private boolean enviarXML;
	private boolean enviarBoleto;

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_unidade_cliente")
	@SequenceGenerator(name = "seq_id_unidade_cliente", allocationSize = 1, sequenceName = "seq_id_unidade_cliente")
	@Column(name = "id_unidade_cliente")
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

	/** O documento da unidade sem mascara. */
	@Column(name = "cnpj_unidade", length = 14, nullable = false)
	public String getCnpjUnidade() {
		return cnpjUnidade;
	}

	public void setCnpjUnidade(String cnpjUnidade) {
		this.cnpjUnidade = cnpjUnidade;
	}

	@Transient
	public UCpfCnpj getCnpj() {
		return StringUtils.isBlank(cnpjUnidade) ? null : new UCpfCnpj(cnpjUnidade);
	}

	@Column(name = "email_principal")
	public String getEmailPrincipal() {
		return emailPrincipal;
	}

	public void setEmailPrincipal(String emailPrincipal) {
		this.emailPrincipal = emailPrincipal;
	}

	/** E-mails em copia, separados por virgula. */
	@Column(name = "emails_copias", length = 2000)
	public String getEmailsCopias() {
		return emailsCopias;
	}

	public void setEmailsCopias(String emailsCopias) {
		this.emailsCopias = emailsCopias;
	}

	@Column(name = "enviar_pdf")
	public boolean isEnviarPDF() {
		return enviarPDF;
	}

	public void setEnviarPDF(boolean enviarPDF) {
		this.enviarPDF = enviarPDF;
	}

	@Column(name = "enviar_xml")
	public boolean isEnviarXML() {
		return enviarXML;
	}

	public void setEnviarXML(boolean enviarXML) {
		this.enviarXML = enviarXML;
	}

	@Column(name = "enviar_boleto")
	public boolean isEnviarBoleto() {
		return enviarBoleto;
	}

	public void setEnviarBoleto(boolean enviarBoleto) {
		this.enviarBoleto = enviarBoleto;
	}
}
