/*
 * Persisted event on a fiscal document: key, environment, event code and sequence, event and
 * registration dates, SEFAZ return (protocol, cStat, reason), receiving UF, author and recipient
 * documents, origin and its XML. It is the root of a single-table hierarchy on evento_dfe, with
 * the subclass chosen by tipo_dfe. Raw codes pair with transient getters that convert them, and
 * the status comes from cStat. The XML is a one-to-one that DocumentoEventoDFe owns and that
 * cascades from here.
 */
package br.com.zenmeren.model.entidades.dfe;

import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.utils.core.domain.base.TransferObject;

/**
 * Evento de um DF-e do modelo novo de dados (tabela evento_dfe); a entidade de cada modelo tem o
 * nome simples da classe (EventoNFe, EventoCFe), que as consultas JPQL usam.
 */
@Entity
@Table(name = "evento_dfe")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "tipo_dfe")
public abstract class EventoDFe extends TransferObject<Long> {

	private static final long serialVersionUID = 6512203944911004411L;

	private String chaveAcesso;
	private Integer tipoAmbiente;
	private Long tipoEvento;
	private Integer sequencial;
	private String descricaoEvento;
	private String versao;
	private Date dataEvento;
	private Date dataRegistroEvento;
	private String timezoneDataRegistroEvento;
	private Date dataTentativaEnvio;
	private String protocoloRegistro;
	private Integer cstat;
	private String motivo;
	private Integer ufRecepcao;
	private String documentoAutor;
	private String documentoDestinatario;
	/**
	 * Starts non-null, so getOrigem returns a usable Origem on a new event.
	 */
	private Origem origem = new Origem();
	private DocumentoEventoDFe documento;

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_evento_dfe")
	@SequenceGenerator(name = "seq_id_evento_dfe", allocationSize = 1, sequenceName = "seq_id_evento_dfe")
	@Column(name = "id_evento")
	public Long getId() {
		return id;
	}

	@Column(name = "chave_acesso", length = 44)
	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	@Transient
	public ChaveAcesso getChaveAcessoType() {
		return chaveAcesso != null ? new ChaveAcesso(chaveAcesso) : null;
	}

	@Column(name = "tipo_ambiente")
	public Integer getTipoAmbiente() {
		return tipoAmbiente;
	}

	public void setTipoAmbiente(Integer tipoAmbiente) {
		this.tipoAmbiente = tipoAmbiente;
	}

	@Transient
	public TIPO_AMBIENTE getTipoAmbienteType() {
		return tipoAmbiente != null ? TIPO_AMBIENTE.fromValue(tipoAmbiente) : null;
	}

	/** O codigo do evento (tpEvento), ex.: 110111 no cancelamento. */
	@Column(name = "tipo_evento")
	public Long getTipoEvento() {
		return tipoEvento;
	}

	public void setTipoEvento(Long tipoEvento) {
		this.tipoEvento = tipoEvento;
	}

	@Transient
	public TIPO_EVENTO_DFE getTipoEventoType() {
		if (tipoEvento == null) {
			return null;
		}
		// Linear scan of every constant, matching the stored code by Long.equals against
		// getTipoId. The first match wins, and a code with no matching constant returns null just
		// like a null code.
		for (TIPO_EVENTO_DFE tipo : TIPO_EVENTO_DFE.values()) {
			if (tipoEvento.equals(tipo.getTipoId())) {
				return tipo;
			}
		}
		return null;
	}

	public void setTipoEventoType(TIPO_EVENTO_DFE tipo) {
		// Stores the constant's getTipoId, which getTipoEventoType matches back to the same
		// constant.
		this.tipoEvento = tipo != null ? tipo.getTipoId() : null;
	}

	@Column(name = "sequencial")
	public Integer getSequencial() {
		return sequencial;
	}

	public void setSequencial(Integer sequencial) {
		this.sequencial = sequencial;
	}

	@Column(name = "descricao_evento")
	public String getDescricaoEvento() {
		return descricaoEvento;
	}

	public void setDescricaoEvento(String descricaoEvento) {
		this.descricaoEvento = descricaoEvento;
	}

	@Column(name = "versao")
	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_evento")
	public Date getDataEvento() {
		return dataEvento;
	}

	public void setDataEvento(Date dataEvento) {
		this.dataEvento = dataEvento;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_registro_evento")
	public Date getDataRegistroEvento() {
		return dataRegistroEvento;
	}

	public void setDataRegistroEvento(Date dataRegistroEvento) {
		this.dataRegistroEvento = dataRegistroEvento;
	}

	/**
	 * java.util.Date holds no offset, so the zone of the registration time is kept as text in this
	 * separate column.
	 */
	@Column(name = "timezone_data_registro_evento")
	public String getTimezoneDataRegistroEvento() {
		return timezoneDataRegistroEvento;
	}

	public void setTimezoneDataRegistroEvento(String timezoneDataRegistroEvento) {
		this.timezoneDataRegistroEvento = timezoneDataRegistroEvento;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_tentativa_envio")
	public Date getDataTentativaEnvio() {
		return dataTentativaEnvio;
	}

	public void setDataTentativaEnvio(Date dataTentativaEnvio) {
		this.dataTentativaEnvio = dataTentativaEnvio;
	}

	/** O protocolo de registro do evento; null enquanto nao registrado. */
	@Column(name = "protocolo_registro")
	public String getProtocoloRegistro() {
		return protocoloRegistro;
	}

	public void setProtocoloRegistro(String protocoloRegistro) {
		this.protocoloRegistro = protocoloRegistro;
	}

	@Column(name = "cstat")
	public Integer getCstat() {
		return cstat;
	}

	public void setCstat(Integer cstat) {
		this.cstat = cstat;
	}

	/** A situacao pelo cStat do retorno; sem cStat, nao processado. */
	@Transient
	public STATUS_EVENTO getStatusEventoType() {
		// Unlike the other conversions, a null cStat does not give null but NAO_PROCESSADO. A
		// present cStat is passed to fromValue as its decimal string, for example 135 as "135".
		return cstat != null ? STATUS_EVENTO.fromValue(cstat.toString()) : STATUS_EVENTO.NAO_PROCESSADO;
	}

	@Column(name = "motivo", length = 1000)
	public String getMotivo() {
		return motivo;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	/** Codigo IBGE da UF que recebeu o evento. */
	@Column(name = "uf_recepcao")
	public Integer getUfRecepcao() {
		return ufRecepcao;
	}

	public void setUfRecepcao(Integer ufRecepcao) {
		this.ufRecepcao = ufRecepcao;
	}

	@Column(name = "documento_autor")
	public String getDocumentoAutor() {
		return documentoAutor;
	}

	public void setDocumentoAutor(String documentoAutor) {
		this.documentoAutor = documentoAutor;
	}

	@Transient
	public UCpfCnpj getDocumentoAutorType() {
		// Only null is checked, so an empty author string still builds a UCpfCnpj.
		return documentoAutor != null ? new UCpfCnpj(documentoAutor) : null;
	}

	@Column(name = "documento_destinatario")
	public String getDocumentoDestinatario() {
		return documentoDestinatario;
	}

	public void setDocumentoDestinatario(String documentoDestinatario) {
		this.documentoDestinatario = documentoDestinatario;
	}

	@Embedded
	public Origem getOrigem() {
		return origem;
	}

	public void setOrigem(Origem origem) {
		this.origem = origem;
	}

	/** O XML do evento (procEvento). */
	@OneToOne(mappedBy = "eventoDFe", cascade = CascadeType.ALL)
	public DocumentoEventoDFe getDocumento() {
		return documento;
	}

	public void setDocumento(DocumentoEventoDFe documento) {
		this.documento = documento;
	}
}
