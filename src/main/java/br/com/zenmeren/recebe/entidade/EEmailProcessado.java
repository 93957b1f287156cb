/*
 * JPA entity mapped to table email_processado that records one e-mail message: subject, sender,
 * recipients, send and read timestamps, mail server, connected user, attachment count and names,
 * and a base CNPJ. The mapping annotations sit on the getters, so the provider uses property
 * access and goes through each getter/setter pair instead of the fields directly. Each setter only
 * stores its argument, and the id is kept in the TransferObject superclass.
 */
package br.com.zenmeren.recebe.entidade;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "email_processado")
public class EEmailProcessado extends TransferObject<Long> {

	private static final long serialVersionUID = -2570902970485242946L;

	private String assunto;
	private String remetente;
	private String destinatarios;
	private Date dataEnvio;
	private Date dataLeitura;
	private String servidorEmails;
	private String usuarioConectado;
	private int quantidadeAnexos;
	private String nomesAnexos;
	private String cpnjBase;

	/**
	 * With allocationSize=1, each insert takes the next value from seq_email_processado one at a
	 * time, with no block of ids reserved in advance.
	 */
	@Override
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO, generator="seq_email_processado")
    @SequenceGenerator(name="seq_email_processado", allocationSize=1, sequenceName="seq_email_processado")
	public Long getId() {
		return super.id;
	}

	@Lob
	@Column(name="assunto")
	public String getAssunto() {
		return assunto;
	}

	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

	@Column(name="remetente", length = 200)
	public String getRemetente() {
		return remetente;
	}

	public void setRemetente(String remetente) {
		this.remetente = remetente;
	}

	/**
	 * All recipients are stored together as a single string in a large-object column.
	 */
	@Lob
	@Column(name="destinatarios")
	public String getDestinatarios() {
		return destinatarios;
	}

	public void setDestinatarios(String destinatarios) {
		this.destinatarios = destinatarios;
	}

	/**
	 * TIMESTAMP keeps both the date and the time of day, and the same holds for data_leitura
	 * below.
	 */
	@Column(name="data_envio")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDataEnvio() {
		return dataEnvio;
	}

	public void setDataEnvio(Date dataEnvio) {
		this.dataEnvio = dataEnvio;
	}

	@Column(name="data_leitura")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDataLeitura() {
		return dataLeitura;
	}

	public void setDataLeitura(Date dataLeitura) {
		this.dataLeitura = dataLeitura;
	}

	@Column(name="servidor_emails", length = 200)
	public String getServidorEmails() {
		return servidorEmails;
	}

	public void setServidorEmails(String servidorEmails) {
		this.servidorEmails = servidorEmails;
	}

	@Column(name="usuario_conectado", length = 200)
	public String getUsuarioConectado() {
		return usuarioConectado;
	}

	public void setUsuarioConectado(String usuarioConectado) {
		this.usuarioConectado = usuarioConectado;
	}

	/**
	 * As a primitive int this defaults to 0 on a new instance and cannot hold a NULL column value.
	 */
	@Column(name="quantidade_anexos")
	public int getQuantidadeAnexos() {
		return quantidadeAnexos;
	}

	public void setQuantidadeAnexos(int quantidadeAnexos) {
		this.quantidadeAnexos = quantidadeAnexos;
	}

	/**
	 * Attachment names are kept together as one large-object string, separate from the count in
	 * quantidade_anexos.
	 */
	@Lob
	@Column(name="nomes_anexos")
	public String getNomesAnexos() {
		return nomesAnexos;
	}

	public void setNomesAnexos(String nomesAnexos) {
		this.nomesAnexos = nomesAnexos;
	}

	/**
	 * The property name cpnjBase maps to column cnpj_base, which has room for 18 characters.
	 */
	@Column(name="cnpj_base", length = 18)
	public String getCpnjBase() {
		return cpnjBase;
	}

	public void setCpnjBase(String cpnjBase) {
		this.cpnjBase = cpnjBase;
	}
}
