/*
 * Common persisted state for fiscal documents, kept as raw strings and integer codes, each paired
 * with a transient getter that builds the domain type (ChaveAcesso, enums, UCpfCnpj, Mensagem) on
 * every call and returns null when the raw value is null. The model is not a column: it is parsed
 * from the access key, and the emission-type, version and cStat conversions all take that model,
 * so they depend on the key being set. Subclasses supply the list of XMLs, and getDocumentoVigente
 * picks the current one from it. As a mapped superclass, these columns land in each subclass
 * entity's own table.
 */
package br.com.zenmeren.model.entidades.dfe;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_DFE;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.dfe.IDFeEntregavel;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.utils.core.domain.base.TransferObject;

/**
 * O que todo documento fiscal gravado no modelo novo tem (DF-e e CF-e): chave, emitente, serie e
 * numero, situacao na SEFAZ, origem e os XMLs recebidos. Modelo e UF do emitente vem da chave.
 */
@MappedSuperclass
public abstract class AbstractDFe extends TransferObject<Long> implements IDFeEntregavel {

	private static final long serialVersionUID = 8843287645707380441L;

	private String chaveAcesso;
	private String chaveUnica;
	private Integer ufEmitente;
	private Integer tipoAmbiente;
	private Integer tipoEmissao;
	private String versao;
	private String documentoEmitente;
	private String documentoDestinatario;
	private Integer serie;
	private Long numero;
	private String cfop;
	private Date dataEmissao;
	private Date dataProcessamento;
	private String numeroProtocolo;
	private Integer cstat;
	private String motivo;
	private String statusDFe;
	private Integer statusArquivo;
	private Long numeroPedido;
	/**
	 * Starts as an empty Origem, so a new object never returns null from getOrigem; setOrigem can
	 * still store null.
	 */
	private Origem origem = new Origem();

	/** Os XMLs do documento, na ordem em que foram recebidos. */
	@Transient
	public abstract List<? extends DocumentoDFe> getDocumentos();

	/**
	 * O XML mais recente (maior data de criacao; no empate, o ultimo da lista); null sem nenhum.
	 */
	@Override
	@Transient
	public DocumentoDFe getDocumentoVigente() {
		// A document replaces the current choice when nothing is chosen yet, when the chosen one
		// has no creation date, or when its own date is not before the chosen one's. Dates 10:00,
		// 10:00, 09:00 give the second element, since ties go to the later entry. For [undated A,
		// dated B] the result is B, and for [dated B, undated C] it is B. For [undated A, undated
		// B] it is B. A null list and an empty list both give null.
		DocumentoDFe vigente = null;
		if (getDocumentos() != null) {
			for (DocumentoDFe documento : getDocumentos()) {
				if (vigente == null || vigente.getDataCriacao() == null || (documento.getDataCriacao() != null
						&& !documento.getDataCriacao().before(vigente.getDataCriacao()))) {
					vigente = documento;
				}
			}
		}
		return vigente;
	}

	@Override
	@Column(name = "chave_acesso", length = 44)
	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	@Transient
	public ChaveAcesso getChaveAcessoType() {
		// Parses the key into a new ChaveAcesso on every call, so callers of the getters below
		// each pay for their own parse.
		return chaveAcesso != null ? new ChaveAcesso(chaveAcesso) : null;
	}

	@Column(name = "chave_unica")
	public String getChaveUnica() {
		return chaveUnica;
	}

	public void setChaveUnica(String chaveUnica) {
		this.chaveUnica = chaveUnica;
	}

	@Override
	@Transient
	public MODELO_ME getModeloType() {
		// With no key there is no model, and the conversions that pass getModeloType() then
		// receive null.
		return chaveAcesso != null ? getChaveAcessoType().getModelo() : null;
	}

	/** O codigo do modelo (55, 59 ...). */
	@Transient
	public Integer getModelo() {
		return chaveAcesso != null ? getModeloType().getCodigoModeloAsInteger() : null;
	}

	/** Codigo IBGE da UF do emitente; sem ele, o da chave. */
	@Column(name = "uf_emitente")
	public Integer getUfEmitente() {
		return ufEmitente;
	}

	public void setUfEmitente(Integer ufEmitente) {
		this.ufEmitente = ufEmitente;
	}

	@Override
	@Transient
	public UF getUfEmitenteType() {
		// The stored column takes precedence, and the key is parsed only when the column is null.
		// With neither present, the result is null.
		if (ufEmitente != null) {
			return UF.fromCodigo(ufEmitente);
		}
		return chaveAcesso != null ? getChaveAcessoType().getUfEmitente() : null;
	}

	@Override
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

	@Column(name = "tipo_emissao")
	public Integer getTipoEmissao() {
		return tipoEmissao;
	}

	public void setTipoEmissao(Integer tipoEmissao) {
		this.tipoEmissao = tipoEmissao;
	}

	@Override
	@Transient
	public TIPO_EMISSAO getTipoEmissaoType() {
		// The same emission code is interpreted against the model taken from the key; with no key,
		// fromValue receives a null model.
		return tipoEmissao != null ? TIPO_EMISSAO.fromValue(tipoEmissao.intValue(), getModeloType()) : null;
	}

	@Column(name = "versao")
	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	@Override
	@Transient
	public VERSAO_ME getVersaoType() {
		// The version string is likewise resolved per model, so an identical string can map
		// differently for NF-e and CT-e keys.
		return versao != null ? VERSAO_ME.from(versao, getModeloType()) : null;
	}

	@Column(name = "documento_emitente")
	public String getDocumentoEmitente() {
		return documentoEmitente;
	}

	public void setDocumentoEmitente(String documentoEmitente) {
		this.documentoEmitente = documentoEmitente;
	}

	@Override
	@Transient
	public UCpfCnpj getDocumentoEmitenteType() {
		// Only null is checked here, so an empty string still builds a UCpfCnpj, unlike the
		// recipient getter below, which also skips blank text.
		return documentoEmitente != null ? new UCpfCnpj(documentoEmitente) : null;
	}

	@Override
	@Column(name = "documento_destinatario")
	public String getDocumentoDestinatario() {
		return documentoDestinatario;
	}

	public void setDocumentoDestinatario(String documentoDestinatario) {
		this.documentoDestinatario = documentoDestinatario;
	}

	/** null sem destinatario identificado. */
	@Transient
	public UCpfCnpj getDocumentoDestinatarioType() {
		return StringUtils.isNotBlank(documentoDestinatario) ? new UCpfCnpj(documentoDestinatario) : null;
	}

	@Override
	@Column(name = "serie")
	public Integer getSerie() {
		return serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	@Override
	@Column(name = "numero")
	public Long getNumero() {
		return numero;
	}

	public void setNumero(Long numero) {
		this.numero = numero;
	}

	@Override
	@Column(name = "cfop")
	public String getCfop() {
		return cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_emissao")
	public Date getDataEmissao() {
		return dataEmissao;
	}

	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	@Override
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_processamento")
	public Date getDataProcessamento() {
		return dataProcessamento;
	}

	public void setDataProcessamento(Date dataProcessamento) {
		this.dataProcessamento = dataProcessamento;
	}

	@Column(name = "numero_protocolo")
	public String getNumeroProtocolo() {
		return numeroProtocolo;
	}

	public void setNumeroProtocolo(String numeroProtocolo) {
		this.numeroProtocolo = numeroProtocolo;
	}

	@Column(name = "cstat")
	public Integer getCstat() {
		return cstat;
	}

	public void setCstat(Integer cstat) {
		this.cstat = cstat;
	}

	/** O cStat da SEFAZ como mensagem; null sem cStat. */
	@Transient
	public Mensagem getCstatType() {
		// The message is looked up by the pair of cStat and model, so the same code can yield
		// different messages for different models.
		return cstat != null ? MensagemBuilder.mensagem(cstat, getModeloType()) : null;
	}

	@Column(name = "motivo", length = 1000)
	public String getMotivo() {
		return motivo;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	@Column(name = "status_dfe")
	public String getStatusDFe() {
		return statusDFe;
	}

	public void setStatusDFe(String statusDFe) {
		this.statusDFe = statusDFe;
	}

	@Transient
	public STATUS_DFE getStatusDFeType() {
		// The column holds the constant's name; Enum.valueOf throws IllegalArgumentException for a
		// stored string that matches no constant, so renaming a constant breaks reading existing
		// rows.
		return statusDFe != null ? STATUS_DFE.valueOf(statusDFe) : null;
	}

	public void setStatusDFeType(STATUS_DFE status) {
		// Writes name(), the exact form getStatusDFeType reads back.
		this.statusDFe = status != null ? status.name() : null;
	}

	@Column(name = "status_arquivo")
	public Integer getStatusArquivo() {
		return statusArquivo;
	}

	public void setStatusArquivo(Integer statusArquivo) {
		this.statusArquivo = statusArquivo;
	}

	@Transient
	public STATUS_ARQUIVO getStatusArquivoType() {
		// The column holds the numeric code that setStatusArquivoType writes via getCodigo, not
		// the constant's name.
		return statusArquivo != null ? STATUS_ARQUIVO.fromValue(statusArquivo) : null;
	}

	public void setStatusArquivoType(STATUS_ARQUIVO status) {
		this.statusArquivo = status != null ? status.getCodigo() : null;
	}

	@Column(name = "numero_pedido")
	public Long getNumeroPedido() {
		return numeroPedido;
	}

	public void setNumeroPedido(Long numeroPedido) {
		this.numeroPedido = numeroPedido;
	}

	@Override
	@Embedded
	public Origem getOrigem() {
		return origem;
	}

	public void setOrigem(Origem origem) {
		this.origem = origem;
	}
}
