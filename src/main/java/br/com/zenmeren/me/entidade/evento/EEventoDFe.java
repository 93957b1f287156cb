/*
 * Abstract JPA base entity for events on electronic fiscal documents, stored one table per
 * concrete subclass with ids drawn from a shared sequence table. Most typed values (UF, enums,
 * CPF/CNPJ, access key) are transient in the object and reach their columns through paired
 * converter getters and setters that turn them into integers or strings. Several getters derive
 * missing values lazily from the event XML, the event type or the linked sent or received message.
 * setCStat turns a return message into code, reason and status. Defaults for the integration
 * statuses are filled before every insert and update. Some setters read the access key, so it must
 * be set before them.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.dfeholder.EventoDFeHolder;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_EVENTO;
import br.com.zenmeren.dfeholder.enums.STATUS_NOOV;
import br.com.zenmeren.dfeholder.enums.StatusEcanhoto;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.EEventoDFeHolderAdapter;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.Processavel;
import br.com.zenmeren.me.entidade.evento.exception.CloneObjectException;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.mensagem.MensagemFactory;
import br.com.zenmeren.mensagem.cstat.Cstat;
import br.com.zenmeren.mensagem.cstat.internal.CstatImpl;
import br.com.zenmeren.recebe.entidade.EMeRecebida;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.utils.core.domain.base.TransferObject;

/**
 * Classe base dos eventos dos documentos fiscais eletrônicos.
 */
@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class EEventoDFe extends TransferObject<Long> implements Processavel, Cloneable {

	private static final long serialVersionUID = -1673500357379539359L;
	/**
	 * Pattern has no zone offset; setDhRegEventoString stores the offset separately and parses the
	 * rest with it.
	 */
	public static final String DATA_EVENTO_MDFE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private EMensagemEletronicaPojo mensagemEletronica;
	private EMeRecebida mensagemRecebida;
	private Long idLote;
	private UF codOrgao;
	private TIPO_AMBIENTE tpAmb;
	private UCpfCnpj cnpjAutor; // CPF ou CNPJ do autor deste evento
	private ChaveAcesso chaveAcesso;
	private Date dhEvento;
	private TIPO_EVENTO_DFE tipoEvento;
	private Integer numSeqEvento;
	private VERSAO_ME versaoEvento;
	private Long nProt; // protocolo de retorno do evento
	private Date dhRegEvento;
	/**
	 * Offset text kept apart from dhEvento so getDhEventoString can rebuild the original form.
	 */
	private String timezoneDataEvento;
	private String timezoneDataRegistroEvento;
	private Integer cStat; // Sefaz retorno
	private String xMotivo; // Sefaz retorno
	private String versaoAplicativoSefaz;
	/**
	 * Persisted as a LOB and also read as a fallback source for the environment and the event
	 * version.
	 */
	private String xmlEvento;
	private UF codigoOrgaoAutor;
	private String descricaoEvento;
	// Justificativa ou Correcao
	private String justificativa;
	private String condicaoUso;
	private Date dhTentativaEnvio;
	private UCpfCnpj destinatario;
	private String emailDest;
	private STATUS_EVENTO status;
	private Long nProtStatusDFe;
	private STATUS_ARQUIVO statusArquivo;
	private ORIGEM_ARQUIVO origemArquivo;
	private String nomeArquivoEntrada;
	/**
	 * Starts as false rather than null for new instances.
	 */
	private Boolean horaDoPainel = false;
	private STATUS_NOOV noovStatus;
	private StatusEcanhoto statusEcanhoto;
	private String idOrigem;

	public EEventoDFe() {
		// construtor padrao
	}

	/**
	 * Ids come from the row seq_id_eventos_dfe of sequence_table; allocationSize 1 reserves a
	 * single value per increment of that row.
	 */
	@Override
	@Id
	@TableGenerator(//
			name = "TABLE_GEN", //
			table = "sequence_table", //
			pkColumnName = "seq_name", //
			valueColumnName = "seq_count", //
			pkColumnValue = "seq_id_eventos_dfe", //
			allocationSize = 1//
	)
	@GeneratedValue(//
			strategy = GenerationType.TABLE, //
			generator = "TABLE_GEN"//
	)
	@Column(name = "id_eventos_dfe")
	public Long getId() {
		return id;
	}

	@Column(name = "id_lote", nullable = false)
	public Long getIdLote() {
		return idLote;
	}

	public void setIdLote(Long idLote) {
		this.idLote = idLote;
	}

	/**
	 * The typed UF is transient; the column is filled through getCodOrgaoInteiro.
	 */
	@Transient
	public UF getCodOrgao() {
		return codOrgao;
	}

	public void setCodOrgao(UF codOrgao) {
		this.codOrgao = codOrgao;
	}

	@Column(name = "cod_orgao", nullable = false)
	public Integer getCodOrgaoInteiro() {
		// Stores the IBGE code of the UF; the column is declared non-null, so codOrgao is expected
		// to be set before saving.
		return getCodOrgao() != null ? getCodOrgao().getCodIbge() : null;
	}

	public void setCodOrgaoInteiro(Integer codOrgao) {
		// Reverse of the getter: the stored IBGE code is looked up back into a UF.
		setCodOrgao(codOrgao != null ? UF.fromCodigo(codOrgao) : null);
	}

	@Transient
	public TIPO_AMBIENTE getTpAmb() {
		// An explicit value wins; otherwise the environment is derived on each call and never
		// cached in the field.
		if (tpAmb != null) {
			return tpAmb;
		}
		// substringBetween yields null when the XML is null or lacks the tags, so those cases fall
		// to the linked messages.
		String tpAmbXml = StringUtils.substringBetween(getXmlEvento(), "<tpAmb>", "</tpAmb>");
		if (StringUtils.isNotBlank(tpAmbXml)) {
			// Example: XML containing <tpAmb>2</tpAmb> gives TIPO_AMBIENTE.fromValue("2") without
			// touching linked messages.
			return TIPO_AMBIENTE.fromValue(tpAmbXml);
		} else if (getMensagemEletronica() != null) {
			return getMensagemEletronica().getAmbiente();
		} else if (getMensagemRecebida() != null) {
			return getMensagemRecebida().getTipoAmbiente();
		} else {
			// Reached only with no explicit value, no XML tag and no linked message, so this
			// returns null.
			return tpAmb;
		}
	}

	public void setTpAmb(TIPO_AMBIENTE tpAmb) {
		this.tpAmb = tpAmb;
	}

	@Column(name = "tipo_ambiente")
	public Integer getTpAmbInt() {
		// Goes through getTpAmb, so an environment derived from the XML or a linked message is
		// what gets written to the column.
		return getTpAmb() != null ? getTpAmb().getValue() : null;
	}

	public void setTpAmbInt(Integer tpAmbInt) {
		setTpAmb(tpAmbInt != null ? TIPO_AMBIENTE.fromValue(tpAmbInt) : null);
	}

	@Transient
	public UCpfCnpj getCnpjAutor() {
		return cnpjAutor;
	}

	public void setCnpjAutor(UCpfCnpj cnpjAutor) {
		this.cnpjAutor = cnpjAutor;
	}

	@Column(name = "cpf_cnpj_autor", length = 14)
	public String getCnpjAutorString() {
		// Stored without mask; 14 characters fits the digits of a CNPJ or a CPF.
		return getCnpjAutor() != null ? getCnpjAutor().getNoMask() : null;
	}

	public void setCnpjAutorString(String cnpjAutor) {
		// Blank or null text clears the author instead of building an empty document.
		setCnpjAutor(StringUtils.isNotBlank(cnpjAutor) ? new UCpfCnpj(cnpjAutor) : null);
	}

	@Transient
	public ChaveAcesso getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(IChaveAcesso chaveAcesso) {
		// A null argument clears the key; any other implementation than ChaveAcesso is rejected.
		if (chaveAcesso != null && !(chaveAcesso instanceof ChaveAcesso)) {
			throw new IllegalArgumentException("era esperada uma instância de ChaveAcesso");
		}
		this.chaveAcesso = (ChaveAcesso) chaveAcesso;
	}

	@Column(name = "chave_acesso", length = 44)
	public String getChaveAcessoString() {
		// Unmasked key, at most 44 characters in the column.
		return getChaveAcesso() != null ? getChaveAcesso().getNoMask() : null;
	}

	public void setChaveAcessoString(String chaveAcesso) {
		// Blank text clears the key; other text goes through setChaveAcesso and its type check.
		setChaveAcesso(StringUtils.isNotBlank(chaveAcesso) ? new ChaveAcesso(chaveAcesso) : null);
	}

	/**
	 * @return A dh evento ignorando o timezone
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_evento", nullable = false)
	public Date getDhEvento() {
		return dhEvento;
	}

	public void setDhEvento(Date dhEvento) {
		this.dhEvento = dhEvento;
	}

	@Transient
	public String getDhEventoString() {
		// Joins the stored wall-clock date with the stored offset text to rebuild the string form.
		return Data.formatarDataComTimeZoneEspecifico(getDhEvento(), getTimezoneDataEvento());
	}

	public void setDhEventoString(String dhEvento) {
		// The offset is pulled from the text first and saved, then the date is parsed without it,
		// so dhEvento keeps the time as written.
		String timeZone = Timezone.getTimezone(dhEvento);
		setTimezoneDataEvento(timeZone);
		Date dataIgnoradoTimeZone = Data.parseDataXmlWithNoTimezone(dhEvento);
		setDhEvento(dataIgnoradoTimeZone);
	}

	@Transient
	public MODELO_ME getModelo() {
		// Throws NullPointerException when no access key is set; getCStat and setTipoEventoLong
		// call this too.
		return getChaveAcesso().getModelo();
	}

	@Transient
	public TIPO_EVENTO_DFE getTipoEvento() {
		return tipoEvento;
	}

	public void setTipoEvento(TIPO_EVENTO_DFE tipoEvento) {
		this.tipoEvento = tipoEvento;
	}

	@Column(name = "tipo_evento", nullable = false)
	public Long getTipoEventoLong() {
		return getTipoEvento() != null ? getTipoEvento().getTipoId() : null;
	}

	public void setTipoEventoLong(Long tipoEvento) {
		// Event ids are resolved per document model, so the access key must already be set when
		// this runs.
		setTipoEvento(tipoEvento != null ? TIPO_EVENTO_DFE.fromId(getModelo(), tipoEvento) : null);
	}

	@Column(name = "num_seq_evento", nullable = false)
	public Integer getNumSeqEvento() {
		return numSeqEvento;
	}

	public void setNumSeqEvento(Integer numSeqEvento) {
		this.numSeqEvento = numSeqEvento;
	}

	@Transient
	public VERSAO_ME getVersaoEvento() {
		return versaoEvento;
	}

	public void setVersaoEvento(VERSAO_ME versaoEvento) {
		this.versaoEvento = versaoEvento;
	}

	@Column(name = "versao_evento", nullable = false, length = 5)
	public String getVersaoEventoString() {
		return getVersaoEvento() != null ? getVersaoEvento().getVersao() : null;
	}

	public void setVersaoEventoString(String versaoEvento) {
		// Blank or null text clears the version; otherwise the model is resolved in order: access
		// key, then the document type identified in the XML, then linked messages.
		if (StringUtils.isNotBlank(versaoEvento)) {
			if (getChaveAcesso() != null) {
				setVersaoEvento(VERSAO_ME.from(versaoEvento, getChaveAcesso().getModelo(), OPERACAO.EVENTO));
			} else if (StringUtils.isNotBlank(getXmlEvento())) {
				// Without a key the XML decides both model and operation, which may differ from
				// EVENTO.
				TIPO_DOCUMENTO tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(getXmlEvento());
				setVersaoEvento(VERSAO_ME.from(versaoEvento, tipoDocumento.getModelo(), tipoDocumento.getOperacao()));
			}

			// Applies when neither the key nor the XML branch ran or when the lookup gave null.
			if (getVersaoEvento() == null) {
				MODELO_ME mod;
				if (getMensagemEletronica() != null) {
					mod = getMensagemEletronica().getModelo();
				} else if (getMensagemRecebida() != null) {
					mod = getMensagemRecebida().getModelo();
				} else {
					// With no key, XML or linked message the version is resolved as an NFE event.
					mod = MODELO_ME.NFE;
				}
				setVersaoEvento(VERSAO_ME.from(versaoEvento, mod, OPERACAO.EVENTO));
			}
		} else {
			setVersaoEvento(null);
		}
	}

	@Transient
	public String getDescricaoEvento() {
		// Caches the type's description in the field on first read; later changes to the event
		// type do not refresh it.
		if (descricaoEvento == null && getTipoEvento() != null) {
			descricaoEvento = getTipoEvento().getDescricao();
		}
		return descricaoEvento;
	}

	public void setDescricaoEvento(String descricaoEvento) {
		this.descricaoEvento = descricaoEvento;
	}

	@Column(name = "descricao_correcao", length = 1600)
	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}

	@Transient
	public String getCondicaoUso() {
		// Falls back to the event type's default text; with a blank value and no event type this
		// throws NullPointerException.
		return StringUtils.isNotBlank(condicaoUso) ? condicaoUso : getTipoEvento().getCondicaoDeUso();
	}

	public void setCondicaoUso(String condicaoUso) {
		this.condicaoUso = condicaoUso;
	}

	@Transient
	public Mensagem getCStat() {
		// A null stored code yields null without touching the access key.
		if (getCStatInteiro() != null) {
			final Cstat cstatType = CstatImpl.fromCodigo(getCStatInteiro());
			// OOBJ codes are built straight from the raw code and stored reason; other codes go
			// through the factory with the EVENTO operation. Both paths call getModelo and need
			// the access key.
			if (cstatType.isCstatOobj()) {
				return MensagemBuilder.mensagem(getCStatInteiro(), getxMotivo(), getModelo());
			} else {
				return MensagemFactory.mensagem(cstatType, getxMotivo(), getModelo(), OPERACAO.EVENTO);
			}
		}
		return null;
	}

	@Transient
	public String getxMotivo() {
		return xMotivo;
	}

	/**
	 * Stores code and reason and derives the status: registered maps to HOMOLOGADO, duplicated to
	 * REJEITADO_DUPLICADO, anything else to REJEITADO.
	 */
	public void setCStat(Mensagem cStatType) {
		if (cStatType != null) {
			this.cStat = cStatType.getCodigo();
			this.xMotivo = cStatType.getDescricao();
			if (cStatType.isEventoRegistrado()) {
				setStatus(STATUS_EVENTO.HOMOLOGADO);
			} else if (cStatType.isEventoDuplicado()) {
				setStatus(STATUS_EVENTO.REJEITADO_DUPLICADO);
			} else {
				setStatus(STATUS_EVENTO.REJEITADO);
			}
		} else {
			// Clearing resets the code and sets NAO_PROCESSADO, while xMotivo keeps its previous
			// value.
			this.cStat = null;
			setStatus(STATUS_EVENTO.NAO_PROCESSADO);
		}
	}

	@Column(name = "retorno_evento")
	public Integer getCStatInteiro() {
		return cStat;
	}

	public void setCStatInteiro(Integer cod) {
		this.cStat = cod;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_tentativa_envio", nullable = false)
	public Date getDhTentativaEnvio() {
		return dhTentativaEnvio;
	}

	public void setDhTentativaEnvio(Date dhTentativaEnvio) {
		this.dhTentativaEnvio = dhTentativaEnvio;
	}

	@Transient
	public UCpfCnpj getDestinatario() {
		// Filled lazily and cached; when both messages are linked the sent message's CNPJ wins
		// because it is assigned last.
		if (destinatario == null) {
			if (mensagemRecebida != null) {
				this.destinatario = mensagemRecebida.getDocumentoDestinatario();
			}
			if (mensagemEletronica != null) {
				this.destinatario = mensagemEletronica.getCnpjDest();
			}
		}
		return destinatario;
	}

	public void setDestinatario(UCpfCnpj destinatario) {
		this.destinatario = destinatario;
	}

	@Transient
	public String getEmailDest() {
		return emailDest;
	}

	public void setEmailDest(String emailDest) {
		this.emailDest = emailDest;
	}

	@Lob
	@Column(name = "xml_string_evento")
	public String getXmlEvento() {
		return xmlEvento;
	}

	public void setXmlEvento(String xmlEvento) {
		this.xmlEvento = xmlEvento;
	}

	@Column(name = "versao_aplicativo_sefaz")
	public String getVersaoAplicativoSefaz() {
		return versaoAplicativoSefaz;
	}

	public void setVersaoAplicativoSefaz(String versaoAplicativoSefaz) {
		this.versaoAplicativoSefaz = versaoAplicativoSefaz;
	}

	@Column(name = "num_protocolo_evento")
	public Long getNProt() {
		return nProt;
	}

	public void setNProt(Long nProt) {
		this.nProt = nProt;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_reg_evento")
	public Date getDhRegEvento() {
		return dhRegEvento;
	}

	public void setDhRegEvento(Date dhRegEvento) {
		this.dhRegEvento = dhRegEvento;
	}

	@Transient
	public String getDhRegEventoString() {
		return Data.formatarDataComTimeZoneEspecifico(getDhRegEvento(), getTimezoneDataRegistroEvento());
	}

	public void setDhRegEventoString(String dhRegEvento) {
		String timeZone = Timezone.getTimezone(dhRegEvento);
		setTimezoneDataRegistroEvento(timeZone);
		// Unlike setDhEventoString, the registration date is parsed with the fixed
		// DATA_EVENTO_MDFE_FORMAT pattern.
		Date dataIgnoradoTimeZone = Data.parseData(dhRegEvento, DATA_EVENTO_MDFE_FORMAT);
		setDhRegEvento(dataIgnoradoTimeZone);
	}

	@Transient
	public STATUS_EVENTO getStatus() {
		return status;
	}

	public void setStatus(STATUS_EVENTO status) {
		this.status = status;
	}

	@Column(name = "status_evento", nullable = false, length = 10)
	public String getStatusString() {
		// Stores the enum's text value in a column of at most 10 characters.
		return getStatus() != null ? getStatus().getValue() : null;
	}

	public void setStatusString(String cStat) {
		// Blank or null text clears the status.
		setStatus(StringUtils.isNotBlank(cStat) ? STATUS_EVENTO.fromValue(cStat) : null);
	}

	@Transient
	public Long getNProtStatusDFe() {
		return nProtStatusDFe;
	}

	public void setNProtStatusDFe(Long nProtStatusDFe) {
		this.nProtStatusDFe = nProtStatusDFe;
	}

	@Transient
	public STATUS_ARQUIVO getStatusArquivo() {
		return statusArquivo;
	}

	public void setStatusArquivo(STATUS_ARQUIVO statusArquivo) {
		this.statusArquivo = statusArquivo;
	}

	@Column(name = "status_arquivo")
	public Integer getStatusArquivoInt() {
		return getStatusArquivo() != null ? getStatusArquivo().getCodigo() : null;
	}

	public void setStatusArquivoInt(Integer statusArquivoInt) {
		// Null clears the file status; other codes are looked up via STATUS_ARQUIVO.fromValue.
		setStatusArquivo(statusArquivoInt != null ? STATUS_ARQUIVO.fromValue(statusArquivoInt) : null);
	}

	@Transient
	public ORIGEM_ARQUIVO getOrigemArquivo() {
		return origemArquivo;
	}

	public void setOrigemArquivo(ORIGEM_ARQUIVO origemArquivo) {
		this.origemArquivo = origemArquivo;
	}

	@Column(name = "origem_arquivo")
	public Integer getOrigemArquivoInt() {
		return getOrigemArquivo() != null ? getOrigemArquivo().getCodigo() : null;
	}

	public void setOrigemArquivoInt(Integer origemArquivoInt) {
		// Null clears the origin; other codes are looked up via ORIGEM_ARQUIVO.fromValue.
		setOrigemArquivo(origemArquivoInt != null ? ORIGEM_ARQUIVO.fromValue(origemArquivoInt) : null);
	}

	/**
	 * Lazy link to the sent message; read by getTpAmb, getDestinatario and setVersaoEventoString
	 * as a fallback source.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id_mensagem_eletronica")
	public EMensagemEletronicaPojo getMensagemEletronica() {
		return mensagemEletronica;
	}

	public void setMensagemEletronica(EMensagemEletronicaPojo mensagemEletronica) {
		this.mensagemEletronica = mensagemEletronica;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "id_mensagem_recebida")
	public EMeRecebida getMensagemRecebida() {
		return mensagemRecebida;
	}

	public void setMensagemRecebida(EMeRecebida mensagemRecebida) {
		this.mensagemRecebida = mensagemRecebida;
	}

	@Transient
	public Boolean getHoraDoPainel() {
		return horaDoPainel;
	}

	public void setHoraDoPainel(Boolean horaDoPainel) {
		this.horaDoPainel = horaDoPainel;
	}

	@Column(name = "nome_arquivo_entrada")
	public String getNomeArquivoEntrada() {
		return nomeArquivoEntrada;
	}

	public void setNomeArquivoEntrada(String nomeArquivoEntrada) {
		this.nomeArquivoEntrada = nomeArquivoEntrada;
	}

	@Override
	@Transient
	// @formatter:off
	public String getIdentificacao() {
		// Dereferences orgao, author, event type and sequence number, so each must be set; only
		// nProt may be null and prints as "-".
		return String.format("(evento: orgao=%s;autor=%s;tipoEvento=%s;seqEvento=%s;versaoEvento=%s;nProt=%s)",
				getCodOrgao().getSigla(),
				getCnpjAutor().getWithMask(),
				getTipoEvento().getDescricao(),
				getNumSeqEvento().toString(),
				getVersaoEventoString(),
				getNProt() != null ? getNProt().toString(): "-");
	}
	// @formatter:on

	@Override
	@Transient
	public UCpfCnpj getUnidade() {
		// The author's CPF or CNPJ serves as the unit for processing.
		return this.getCnpjAutor();
	}

	@Transient
	public StatusEcanhoto getStatusEcanhoto() {
		return statusEcanhoto;
	}

	public void setStatusEcanhoto(StatusEcanhoto statusEcanhoto) {
		this.statusEcanhoto = statusEcanhoto;
	}

	@Transient
	public STATUS_NOOV getNoovStatus() {
		return noovStatus;
	}

	public void setNoovStatus(STATUS_NOOV noovStatus) {
		this.noovStatus = noovStatus;
	}

	@Transient
	public String getIdOrigem() {
		return idOrigem;
	}

	public void setIdOrigem(String idOrigem) {
		this.idOrigem = idOrigem;
	}

	@Column(name = "status_integracao_noov")
	public Integer getNoovStatusInt() {
		// Null status stores null; preInsert and preUpdate replace a null with NAO_ENVIADO before
		// writing.
		if (this.noovStatus != null) {
			return this.noovStatus.getCodigo();
		}
		return null;
	}

	public void setNoovStatusInt(Integer noovStatusInt) {
		if (noovStatusInt != null) {
			// Codes are looked up with STATUS_NOOV.fromCodigo; null clears the status.
			this.setNoovStatus(STATUS_NOOV.fromCodigo(noovStatusInt));
		} else {
			this.setNoovStatus(null);
		}
	}

	@Column(name = "status_integracao_ecanhoto")
	public Integer getECanhotoStatusInt() {
		// Same pattern as the NOOV column, with StatusEcanhoto.NAO_ENVIADO as the default applied
		// before writing.
		if (this.statusEcanhoto != null) {
			return this.statusEcanhoto.getCodigo();
		}
		return null;
	}

	public void setECanhotoStatusInt(Integer ecanhotoStatusInt) {
		if (ecanhotoStatusInt != null) {
			this.setStatusEcanhoto(StatusEcanhoto.fromCodigo(ecanhotoStatusInt));
		} else {
			this.setStatusEcanhoto(null);
		}
	}

	/**
	 * Runs before the first insert so both integration columns start as NAO_ENVIADO when unset.
	 */
	@PrePersist
	void preInsert() {
		setValorDefaultIntegracoes();
	}

	/**
	 * Repeats the defaults on update so a status cleared after loading is not written as null.
	 */
	@PreUpdate
	void preUpdate() {
		setValorDefaultIntegracoes();
	}

	private void setValorDefaultIntegracoes() {
		this.setValorDefaultEmNoovStatusQuandoNulo();
		this.setValorDefaultEmECanhotoStatusQuandoNulo();
	}

	private void setValorDefaultEmNoovStatusQuandoNulo() {
		if (this.noovStatus == null) {
			this.setNoovStatus(STATUS_NOOV.NAO_ENVIADO);
		}
	}

	/**
	 * Public, unlike the NOOV variant, so callers can apply this default outside the persistence
	 * callbacks.
	 */
	public void setValorDefaultEmECanhotoStatusQuandoNulo() {
		if (this.statusEcanhoto == null) {
			this.setStatusEcanhoto(StatusEcanhoto.NAO_ENVIADO);
		}
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		// Requires codOrgao and numSeqEvento to be set; only the event type is null-guarded here.
		builder.append("orgao", getCodOrgao().getSigla());
		builder.append("autorEvento", getCnpjAutor());
		builder.append("tipoEvento", getTipoEvento() != null ? getTipoEvento().getDescricao() : null);
		builder.append("seqEvento", getNumSeqEvento().toString());
		builder.append("versaoEvento", getVersaoEventoString());
		return builder.toString();
	}

	@Override
	public Object clone() {
		try {
			// cloneBean builds a new instance through the no-arg constructor and copies properties
			// via getters and setters, so linked objects are shared rather than duplicated; any
			// failure is wrapped in CloneObjectException.
			return BeanUtils.cloneBean(this);
		} catch (Exception e) {
			throw new CloneObjectException("Erro inesperado: " + e.getMessage(), e);
		}
	}

	/**
	 * Adapta um Set de EEventoDFe para um Set de EventoDFeHolder.
	 */
	public static Set<EventoDFeHolder> toSetEventoDFeHolder(Set<EEventoDFe> eventos) {
		// Always returns a new mutable set, empty when the input is null, with each event wrapped
		// in its own adapter.
		HashSet<EventoDFeHolder> eventosHolder = new HashSet<>();
		if (eventos != null) {
			for (EEventoDFe evento : eventos) {
				eventosHolder.add(new EEventoDFeHolderAdapter(evento));
			}
			return eventosHolder;
		} else {
			return eventosHolder;
		}
	}

	@Transient
	public Integer getTamanho() {
		if (getXmlEvento() != null) {
			// Size in bytes using the platform default charset, so non-ASCII characters may count
			// as more than one.
			return getXmlEvento().getBytes().length;
		} else {
			return null;
		}
	}

	@Transient
	public Date getDataHoraCriacao() {
		// Retorna a data de registro em SEFAZ
		if (getDhRegEvento() != null) {
			// Preference order: registration date, then event date, then the send attempt date;
			// all three null yields null.
			return getDhRegEvento();
		} else if (getDhEvento() != null) {
			// Senão tiver o registro, retorna a data de emissao
			return getDhEvento();
		} else {
			// Senão tiver a data de emissao, retorna a data que tentou
			// transmitir
			return getDhTentativaEnvio();
		}
	}

	/**
	 * @return O timezone da data do evento
	 */
	@Column(name = "timezone_data_evento", length = 6)
	public String getTimezoneDataEvento() {
		// Offset text for dhEvento; six characters fits a form such as -03:00.
		return timezoneDataEvento;
	}

	/**
	 * @param timezoneDataEvento
	 *            O timezone da data do evento
	 */
	public void setTimezoneDataEvento(String timezoneDataEvento) {
		this.timezoneDataEvento = timezoneDataEvento;
	}

	/**
	 * @return O timezone da data de registro do evento
	 */
	@Column(name = "timezone_data_registro_evento", length = 6)
	public String getTimezoneDataRegistroEvento() {
		// Offset text for dhRegEvento, filled by setDhRegEventoString.
		return timezoneDataRegistroEvento;
	}

	/**
	 * @param timezoneDataRegistroEvento
	 *            O timezone da data de registro do evento
	 */
	public void setTimezoneDataRegistroEvento(String timezoneDataRegistroEvento) {
		this.timezoneDataRegistroEvento = timezoneDataRegistroEvento;
	}

	/**
	 * Retorna o orgão do autor do evento.
	 */
	@Transient
	public UF getCodigoOrgaoAutor() {
		return codigoOrgaoAutor;
	}

	public void setCodigoOrgaoAutor(UF codigoOrgaoAutor) {
		this.codigoOrgaoAutor = codigoOrgaoAutor;
	}

	/**
	 * Define o orgão do autor a partir do código; valores não numéricos
	 * resultam em null.
	 */
	public void setCodigoOrgaoAutorString(String codigoOrgaoAutorString) {
		// isNumeric is false for null and empty text, so those give null; example: "35" is looked
		// up through UF.fromCodigo, while "SP" gives null.
		setCodigoOrgaoAutor(StringUtils.isNumeric(codigoOrgaoAutorString) ? UF.fromCodigo(codigoOrgaoAutorString) : null);
	}

}
