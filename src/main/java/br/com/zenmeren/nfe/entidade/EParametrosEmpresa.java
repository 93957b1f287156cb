/*
 * JPA entity for nfe_parametros_empresa that owns the one-to-one with EEmpresa: the id_empresa
 * column is written from the empresa field, while EEmpresa.parametros is only the mapped-by view.
 * It holds the certificate choice, the e-mail templates and subjects for sending and for
 * cancelling, a webhook flag and the SMTP settings. Every field is a nullable object type, so a
 * missing setting reads as null rather than as a default.
 */
package br.com.zenmeren.nfe.entidade;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.utils.core.domain.base.TransferObject;

/**
 * Parametros de uma empresa: o certificado de assinatura (tipo, e no A3 o slot e o PIN), os
 * modelos e assuntos dos e-mails de envio e de cancelamento, o servidor SMTP proprio da empresa e o webhook
 * de retorno de NF-e.
 */
@Entity
@Table(name = "nfe_parametros_empresa")
public class EParametrosEmpresa extends TransferObject<Long> {

	private static final long serialVersionUID = -1969617310281532398L;

	private EEmpresa empresa;
	/**
	 * Stored by constant name (EnumType.STRING) in a 10-character column. Renaming a constant
	 * leaves old rows that no longer map to it, and a name longer than 10 characters does not fit.
	 */
	private TipoCertificado tipoCertificado;
	/**
	 * An Integer, so null means that no slot is set.
	 */
	private Integer slot;
	private String pin;
	private String templateEmailEnvio;
	private String templateEmailCanc;
	private String assuntoEmailEnvio;
	private String assuntoEmailCanc;
	/**
	 * A Boolean, so it can be null besides true or false.
	 */
	private Boolean webhookRetornoNfeAtivo;
	private String smtpHost;
	/**
	 * An Integer, so an unset port reads as null.
	 */
	private Integer smtpPorta;
	private String smtpUsuario;
	private String smtpSenha;
	private String smtpRemetente;

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_parametros_empresa")
	@SequenceGenerator(name = "seq_id_parametros_empresa", allocationSize = 1, sequenceName = "seq_id_parametros_empresa")
	@Column(name = "id_parametros_empresa")
	public Long getId() {
		return id;
	}

	/**
	 * Owning side of the one-to-one; setting EEmpresa.parametros alone does not store the link.
	 */
	@OneToOne
	@JoinColumn(name = "id_empresa")
	public EEmpresa getEmpresa() {
		return empresa;
	}

	public void setEmpresa(EEmpresa empresa) {
		this.empresa = empresa;
	}

	@Enumerated(EnumType.STRING)
	@Column(name = "tipo_certificado", length = 10)
	public TipoCertificado getTipoCertificado() {
		return tipoCertificado;
	}

	public void setTipoCertificado(TipoCertificado tipoCertificado) {
		this.tipoCertificado = tipoCertificado;
	}

	@Column(name = "slot")
	public Integer getSlot() {
		return slot;
	}

	public void setSlot(Integer slot) {
		this.slot = slot;
	}

	@Column(name = "pin")
	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	@Lob
	@Column(name = "template_email_envio")
	public String getTemplateEmailEnvio() {
		return templateEmailEnvio;
	}

	public void setTemplateEmailEnvio(String templateEmailEnvio) {
		this.templateEmailEnvio = templateEmailEnvio;
	}

	@Lob
	@Column(name = "template_email_canc")
	public String getTemplateEmailCanc() {
		return templateEmailCanc;
	}

	public void setTemplateEmailCanc(String templateEmailCanc) {
		this.templateEmailCanc = templateEmailCanc;
	}

	@Column(name = "assunto_email_envio")
	public String getAssuntoEmailEnvio() {
		return assuntoEmailEnvio;
	}

	public void setAssuntoEmailEnvio(String assuntoEmailEnvio) {
		this.assuntoEmailEnvio = assuntoEmailEnvio;
	}

	@Column(name = "assunto_email_canc")
	public String getAssuntoEmailCanc() {
		return assuntoEmailCanc;
	}

	public void setAssuntoEmailCanc(String assuntoEmailCanc) {
		this.assuntoEmailCanc = assuntoEmailCanc;
	}

	@Column(name = "webhook_retorno_nfe_ativo")
	public Boolean getWebhookRetornoNfeAtivo() {
		return webhookRetornoNfeAtivo;
	}

	public void setWebhookRetornoNfeAtivo(Boolean webhookRetornoNfeAtivo) {
		this.webhookRetornoNfeAtivo = webhookRetornoNfeAtivo;
	}
	@Column(name = "smtp_host")
	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	@Column(name = "smtp_porta")
	public Integer getSmtpPorta() {
		return smtpPorta;
	}

	public void setSmtpPorta(Integer smtpPorta) {
		this.smtpPorta = smtpPorta;
	}

	@Column(name = "smtp_usuario")
	public String getSmtpUsuario() {
		return smtpUsuario;
	}

	public void setSmtpUsuario(String smtpUsuario) {
		this.smtpUsuario = smtpUsuario;
	}

	@Column(name = "smtp_senha")
	public String getSmtpSenha() {
		return smtpSenha;
	}

	public void setSmtpSenha(String smtpSenha) {
		this.smtpSenha = smtpSenha;
	}

	@Column(name = "smtp_remetente")
	public String getSmtpRemetente() {
		return smtpRemetente;
	}

	public void setSmtpRemetente(String smtpRemetente) {
		this.smtpRemetente = smtpRemetente;
	}
}
