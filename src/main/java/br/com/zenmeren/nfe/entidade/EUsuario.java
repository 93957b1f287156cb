package br.com.zenmeren.nfe.entidade;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.utils.core.domain.base.TransferObject;

/**
 * Usuario do sistema. O administrador ve todas as filiais; os demais, so as filiais a que tem
 * acesso (as listagens filtram por elas).
 */
@Entity
@Table(name = "nfe_usuario")
public class EUsuario extends TransferObject<Long> {

	private static final long serialVersionUID = 5405427180420633474L;

	private String username;
	/**
	 * Kept apart from filiaisComAcesso; nothing here fills that list for an admin.
	 */
	private boolean admin;
	private String email;
	private boolean alertaDocumentosFiscaisRecebidos;
	private boolean alertaRejeitados;
	/**
	 * This is the owning side of the many-to-many: the list becomes rows of nfe_usuario_filial.
	 * There is no cascade, so the filiais must already exist. The list starts empty.
	 */
	private List<EFilial> filiaisComAcesso = new ArrayList<EFilial>();

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_usuario")
	@SequenceGenerator(name = "seq_id_usuario", allocationSize = 1, sequenceName = "seq_id_usuario")
	@Column(name = "id_usuario")
	public Long getId() {
		return id;
	}

	/**
	 * Unique and not null; getLogin returns this same value.
	 */
	@Column(name = "username", nullable = false, unique = true)
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Column(name = "admin")
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	@Column(name = "email")
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/** Recebe por e-mail o alerta dos eventos dos documentos recebidos pelas suas filiais. */
	@Column(name = "alerta_documentos_recebidos")
	public boolean isAlertaDocumentosFiscaisRecebidos() {
		return alertaDocumentosFiscaisRecebidos;
	}

	public void setAlertaDocumentosFiscaisRecebidos(boolean alertaDocumentosFiscaisRecebidos) {
		this.alertaDocumentosFiscaisRecebidos = alertaDocumentosFiscaisRecebidos;
	}

	/** Recebe por e-mail o alerta dos documentos rejeitados das suas filiais. */
	@Column(name = "alerta_rejeitados")
	public boolean isAlertaRejeitados() {
		return alertaRejeitados;
	}

	public void setAlertaRejeitados(boolean alertaRejeitados) {
		this.alertaRejeitados = alertaRejeitados;
	}

	@ManyToMany
	@JoinTable(name = "nfe_usuario_filial", joinColumns = @JoinColumn(name = "id_usuario"), inverseJoinColumns = @JoinColumn(name = "id_filial"))
	public List<EFilial> getFiliaisComAcesso() {
		return filiaisComAcesso;
	}

	public void setFiliaisComAcesso(List<EFilial> filiaisComAcesso) {
		this.filiaisComAcesso = filiaisComAcesso;
	}

	/** Login do usuario (o username). */
	@Transient
	public String getLogin() {
		return username;
	}

	/** Filiais em que o usuario envia documentos a parceiros: as filiais a que tem acesso. */
	@Transient
	public List<EFilial> getFiliaisPapelRemetente() {
		return filiaisComAcesso;
	}

	/** Filiais que o usuario monitora: as filiais a que tem acesso. */
	@Transient
	public List<EFilial> getFiliaisPapelMonitor() {
		return filiaisComAcesso;
	}
}
