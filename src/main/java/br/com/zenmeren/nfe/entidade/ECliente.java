/*
 * JPA entity mapped to nfe_cliente. Its annotations sit on the getters, so the provider reads and
 * writes through the getters and setters. The client is the inverse side of its unit and parameter
 * lists (mappedBy cliente), so the foreign key id_cliente is written from each child's cliente
 * field. A child added to a list must therefore also get setCliente, and cascade ALL carries
 * persist, merge and remove of the client on to the children.
 */
package br.com.zenmeren.nfe.entidade;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.utils.core.domain.base.TransferObject;

/**
 * Cliente (destinatario, tomador ou transportador dos documentos) que recebe copia dos documentos
 * por e-mail, identificado pela raiz do CPF/CNPJ. As unidades (EUnidadeCliente) tem os e-mails por
 * estabelecimento; os parametros (EParametrosCliente), o que enviar por filial emitente.
 */
@Entity
@Table(name = "nfe_cliente")
public class ECliente extends TransferObject<Long> {

	private static final long serialVersionUID = -5178040416520219474L;

	/**
	 * Kept as a plain string of at most 14 characters, which the column requires; no mask handling
	 * happens here.
	 */
	private String cpfCnpjBase;
	private String emailAdministrativo;
	private String emailsCopias;
	/**
	 * Primitive flags, false on a new instance, that choose for which document roles the client
	 * gets copies.
	 */
	private boolean enviarDestinatario;
	private boolean enviarTomador;
	private boolean enviarTransportador;
	/**
	 * Both lists start empty so a new client can take children at once; the setters may replace
	 * them with any list, null included.
	 */
	private List<EUnidadeCliente> unidades = new ArrayList<EUnidadeCliente>();
	private List<EParametrosCliente> parametros = new ArrayList<EParametrosCliente>();

	/**
	 * The id comes from sequence seq_id_cliente with allocationSize 1, so each new id costs one
	 * database call.
	 */
	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_cliente")
	@SequenceGenerator(name = "seq_id_cliente", allocationSize = 1, sequenceName = "seq_id_cliente")
	@Column(name = "id_cliente")
	public Long getId() {
		return id;
	}

	@Column(name = "cpf_cnpj_base", length = 14, nullable = false)
	public String getCpfCnpjBase() {
		return cpfCnpjBase;
	}

	public void setCpfCnpjBase(String cpfCnpjBase) {
		this.cpfCnpjBase = cpfCnpjBase;
	}

	@Column(name = "email_administrativo")
	public String getEmailAdministrativo() {
		return emailAdministrativo;
	}

	public void setEmailAdministrativo(String emailAdministrativo) {
		this.emailAdministrativo = emailAdministrativo;
	}

	/** E-mails em copia, separados por virgula. */
	@Column(name = "emails_copias", length = 2000)
	public String getEmailsCopias() {
		return emailsCopias;
	}

	public void setEmailsCopias(String emailsCopias) {
		this.emailsCopias = emailsCopias;
	}

	@Column(name = "enviar_destinatario")
	public boolean isEnviarDestinatario() {
		return enviarDestinatario;
	}

	public void setEnviarDestinatario(boolean enviarDestinatario) {
		this.enviarDestinatario = enviarDestinatario;
	}

	@Column(name = "enviar_tomador")
	public boolean isEnviarTomador() {
		return enviarTomador;
	}

	public void setEnviarTomador(boolean enviarTomador) {
		this.enviarTomador = enviarTomador;
	}

	@Column(name = "enviar_transportador")
	public boolean isEnviarTransportador() {
		return enviarTransportador;
	}

	public void setEnviarTransportador(boolean enviarTransportador) {
		this.enviarTransportador = enviarTransportador;
	}

	@OneToMany(mappedBy = "cliente", cascade = CascadeType.ALL)
	public List<EUnidadeCliente> getUnidades() {
		return unidades;
	}

	public void setUnidades(List<EUnidadeCliente> unidades) {
		this.unidades = unidades;
	}

	@OneToMany(mappedBy = "cliente", cascade = CascadeType.ALL)
	public List<EParametrosCliente> getParametros() {
		return parametros;
	}

	public void setParametros(List<EParametrosCliente> parametros) {
		this.parametros = parametros;
	}
}
