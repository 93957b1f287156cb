/*
 * Stores one received fiscal document as a row of me_recebida through JPA property access, so
 * Hibernate reads and writes the annotated getters and their setters rather than the fields. Rich
 * values such as the access key, the UCpfCnpj documents, the UF and the status enums sit in
 * @Transient properties. Each of them reaches its column through a String or Integer twin getter
 * that converts it, and a matching setter converts back when a row is loaded. Some getters derive
 * and cache values on first read: the year-month comes from the emission date and the document
 * type from the authorization XML. The @PrePersist and @PreUpdate callbacks fill default statuses
 * and strip line breaks from the observation before each write, and equality combines the
 * inherited identity with the access key and environment type.
 */
package br.com.zenmeren.recebe.entidade;

import br.com.zenmeren.dfe.vaccinne.exception.VaccineStatusNaoReconhecidoException;
import br.com.zenmeren.dfe.vaccinne.model.VACCINE_STATUS;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.ORIGEM_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_ARQUIVO;
import br.com.zenmeren.dfeholder.enums.STATUS_DOCUMENTO;
import br.com.zenmeren.dfeholder.enums.STATUS_NOOV;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.consulta.EConsultaDestinatario;
import br.com.zenmeren.me.entidade.consulta.MANIFESTO_DESTINATARIO;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.entidade.EUsuario;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.xmltransform.XmlUtil;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.utils.core.dao.jpa.customtypes.DatetimeOffsetType;
import org.utils.core.domain.base.TransferObject;

@Entity
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "me_recebida")
@TypeDef(name = "datetimeoffset", typeClass = DatetimeOffsetType.class)
public class EMeRecebida extends TransferObject<Long> {

    private static final long serialVersionUID = 9040242999938653438L;

    /**
     * Held as an object but never mapped directly. The chave_acesso column is written from
     * getChaveAcessoString and read back through setChaveAcessoString, which builds a new
     * ChaveAcesso from the stored text.
     */
    private ChaveAcesso chaveAcesso;
    /**
     * Cached year-month text. getAnoMes fills it from the emission date whenever it is blank, so
     * callers usually need not set it before persisting.
     */
    private String anoMes;
    /**
     * Raw model code exactly as stored in the modelo column. getModelo converts it to MODELO_ME on
     * each call, and setModelo or setModeloString write it back.
     */
    private String codModelo;
    private Long numDocFiscal;
    private Integer serie;
    /**
     * Stored through its sigla in uf_emitente, a non-nullable column, so a persist needs a UF set
     * here first.
     */
    private UF ufEmitente;

    /**
     * Paired with timezoneDataProcessamento, which is kept as separate free text in its own column
     * alongside this timestamp.
     */
    private Date dataHoraProcessamento;
    private String timezoneDataProcessamento;

    /**
     * Preferred emission timestamp, stored through the datetimeoffset type. When it is null,
     * getDataHoraEmissao falls back to the deprecated dataEmissao.
     */
    private Date dataHoraEmissao;
    /**
     * @deprecated Usar a {@link EMeRecebida#getDataHoraEmissao()} que o valor que a dataEmissao nada mais
     *             era do que um espelho da dataHoraEmissao.
     */
    @Deprecated
    private Date dataEmissao;

    private String razaoSocialEmitente;
    /**
     * This and every other UCpfCnpj party field below is persisted only through its matching
     * String getter. The emitter's column is limited to 14 characters and is not nullable.
     */
    private UCpfCnpj documentoEmitente;

    private String razaoSocialDestinatario;
    private UCpfCnpj documentoDestinatario;

    /**
     * The transport parties (transportador, tomador, recebedor, expedidor, remetente) each pair a
     * plain name column with a UCpfCnpj. That UCpfCnpj is held in memory and written through its
     * own nullable column.
     */
    private String razaoSocialTransportador;
    private UCpfCnpj documentoTransportador;

    private String razaoSocialTomador;
    private UCpfCnpj documentoTomador;

    private String razaoSocialRecebedor;
    private UCpfCnpj documentoRecebedor;

    private String razaoSocialExpedidor;
    private UCpfCnpj documentoExpedidor;

    private String razaoSocialRemetente;
    private UCpfCnpj documentoRemetente;

    private String municipioEmitente;

    private String digestValue;
    // Utilizar este caso seja necessário salvar o digest da
    // assinatura de um objeto.
    private String digestValueAssinatura;

    private String naturezaOperacao;

    private TIPO_AMBIENTE tipoAmbiente;
    /**
     * An explicit value here takes precedence over the emission type carried by the access key;
     * see getTipoEmissao for the order.
     */
    private TIPO_EMISSAO tipoEmissao;

    /**
     * Persisted as a LOB. The first read of getTipoDocumento detects and caches a type from this
     * text, and later replacing the text does not reset that cache.
     */
    private String xmlAutorizacao;
    private STATUS_ARQUIVO statusArquivoAutorizacao;
    private ORIGEM_ARQUIVO origemArquivoAutorizacao;
    private String versaoDocumentoAutorizacao;

    /**
     * The cancellation XML is stored as a separate LOB with its own status, origin and version,
     * mirroring the authorization set just above.
     */
    private String xmlCancelamento;
    private STATUS_ARQUIVO statusArquivoCancelamento;
    private ORIGEM_ARQUIVO origemArquivoCancelamento;
    private String versaoDocumentoCancelamento;

    /**
     * Entry time in the database; getDataHoraCriacao prefers it over every other date when
     * resolving a creation date.
     */
    private Date dataHoraEntrada;
    private Date dataHoraRecebimento;

    /**
     * Indica se o recebimento do documento foi confirmado.
     */
    private Boolean confirmadoRecebimento;
    private Date dataHoraConfirmacaoRecebimento;
    /**
     * Lazy many-to-one to the user who confirmed receipt, joined on usuario_resp_confirmacao.
     */
    private EUsuario usuarioRespConfirmacaoRecebimento;

    /**
     * Stored as its numeric code through getStatusDocumentoInt. setStatusDocumentoPreservando may
     * refuse to overwrite a value that already records a completed consultation.
     */
    private STATUS_DOCUMENTO statusDocumento;
    private STATUS_ENTRADA statusEntrada;
    /**
     * Lazy association. getRegistroEntradaEfetivadoPor reads its username only when the entry
     * status is effective.
     */
    private EUsuario usuarioRespRegistroEntrada;
    /**
     * Kept as an enum in memory and stored as its code in manifesto_destinatario.
     */
    private MANIFESTO_DESTINATARIO manifestoDestinatario;
    private EUsuario usuarioManifesto;
    private Boolean eventoAutomatico;
    private Integer tipoNota;

    private Date dataCienciaOperacao;

    /**
     * Limited to 25 characters. No column name is given, so JPA maps it to a column named after
     * the property.
     */
    private String nsu;

    private Double valorTotalDocumento;

    /**
     * Lazy link to the recipient query this document came from, joined on
     * id_consulta_destinatario.
     */
    private EConsultaDestinatario consultaDestinatario;
    /*
     * Número de vezes que a tarefa agendada consultou esta chave no SEFAZ.
     */
    private Integer numVezesExecAgendamento;

    /**
     * Indica se o documento já foi verificado no SEFAZ. Quando {@code true} indica que sim!
     */
    private Boolean verificadoSefaz;
    /**
     * Indica se o documento já foi verificado no intermediário. Quando {@code true} indica que sim!
     */
    private Boolean verificadoSefazIntermediario;

    /**
     * Indica qual o tipo de documento, baseado no {@link #xmlAutorizacao}
     */
    private TIPO_DOCUMENTO tipoDocumento;

    /**
     * Xml de autorização sem processar nenhum tipo de edição
     */
    private String xmlAutorizacaoOriginal;
    /**
     * Xml de cancelamento sem processar nenhum tipo de edição
     */
    private String xmlCancelamentoOriginal;

    /**
     * Both upload protocol fields are plain mapped columns with no conversion.
     */
    private Long protocoloUploadPublico;

    private Date dataProtocoloUploadPublico;

    private Date dataHoraUltimaConsultaSefaz;

    // Atributo da CT-e
    private Boolean isCTeLotacao = false;
    private Integer modalCTe = 1; // 1: Rodoviário - 2: Aéreo - 3: Aquaviário -
                                  // 4: Ferroviário - 5: Dutoviário - 6:
                                  // Multimodal
    private Boolean isSimplesNacional = false;

    // Atributo da NFC-e
    private Long nProt = null;
    private Date dhProt = null;
    private String mensagemFisco = null;
    private String codigoMensagemFisco = null;

    /** OBSERVAÇÃO PARA VISUALMENTE CLASSIFICAR A NOTA. */
    private String observacao;

    /**
     * Plain text column for the user name of whoever last changed the observation; no method in
     * this class sets it automatically.
     */
    private String ultimoAutorObservacao;

    private List<String> listaChaveAcesso;

    /**
     * If this is still null, it is replaced with DFE_SEM_VACCINE before each JPA insert and
     * update, so a written row carries a status code.
     */
    private VACCINE_STATUS vaccineStatus;

    /**
     * If this is still null, it is replaced with NAO_ENVIADO before each JPA insert and update.
     */
    private STATUS_NOOV noovStatus;

    /**
     * Free-text zone companion of dataHoraEmissao, stored in its own column.
     */
    private String timezoneDataHoraEmissao;

    private Mensagem codStatRetConsSitDfe;

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_me_recebida")
    @SequenceGenerator(name = "seq_me_recebida", allocationSize = 1, sequenceName = "seq_me_recebida")
    public Long getId() {
        // O intuito de fazer o método abaixo é colocar um getId que
        // tenha
        // anotação dele próprio.
        return id;
    }

    /**
     * Valor no formato YYMM
     */
    @Column(name = "ano_mes", length = 4, nullable = false)
    public String getAnoMes() {
        // Derived lazily. A blank or null value is filled from the emission date formatted as
        // yyMM: a two-digit year of 24 and month 03 give 2403. Hibernate reads this getter while
        // flushing, so the non-null ano_mes column gets filled without an explicit setAnoMes, as
        // long as some emission date exists.
        if (StringUtils.isBlank(this.anoMes) && this.getDataEmissao() != null) {
            this.anoMes = Data.formatar(this.getDataEmissao(), "yyMM");
        }

        return this.anoMes;
    }

    @Transient
    public ChaveAcesso getChaveAcesso() {
        return this.chaveAcesso;
    }

    /**
     * Mapped column for the access key: unique, not nullable and 44 long. It returns getNoMask()
     * of the key, or null when no key is held.
     */
    @Column(name = "chave_acesso", nullable = false, length = 44, unique = true)
    public String getChaveAcessoString() {
        if (this.getChaveAcesso() != null) {
            return this.getChaveAcesso().getNoMask();
        }

        return null;
    }

    @Transient
    public UCpfCnpj getDocumentoTransportador() {
        return this.documentoTransportador;
    }

    /**
     * Every UCpfCnpj String getter follows this shape: it returns getNoMask() of the held
     * document, or null when none is set, so the column is written as NULL.
     */
    @Column(name = "cnpj_transp")
    public String getDocumentoTransportadorString() {
        if (this.getDocumentoTransportador() != null) {
            return this.documentoTransportador.getNoMask();
        }

        return null;
    }

    /**
     * @return Retorna um objeto do tipo UCpfCnpj contendo o documento do DESTINATARIO.
     */
    @Transient
    public UCpfCnpj getDocumentoDestinatario() {
        return this.documentoDestinatario;
    }

    @Column(name = "cnpj_dest")
    public String getDocumentoDestinatarioString() {
        if (this.getDocumentoDestinatario() != null) {
            return this.documentoDestinatario.getNoMask();
        }

        return null;
    }

    /**
     * @return Retorna um objeto do tipo UCpfCnpj contendo o documento do TOMADOR.
     */
    @Transient
    public UCpfCnpj getDocumentoTomador() {
        return this.documentoTomador;
    }

    @Column(name = "cnpj_tomador")
    public String getDocumentoTomadorString() {
        if (this.getDocumentoTomador() != null) {
            return this.documentoTomador.getNoMask();
        }

        return null;
    }

    /**
     * @return Retorna um objeto do tipo UCpfCnpj contendo o documento do RECEBEDOR.
     */
    @Transient
    public UCpfCnpj getDocumentoRecebedor() {
        return this.documentoRecebedor;
    }

    @Column(name = "cnpj_recebedor")
    public String getDocumentoRecebedorString() {
        if (this.getDocumentoRecebedor() != null) {
            return this.documentoRecebedor.getNoMask();
        }

        return null;
    }

    /**
     * @return Retorna um objeto do tipo UCpfCnpj contendo o documento do EXPEDIDOR.
     */
    @Transient
    public UCpfCnpj getDocumentoExpedidor() {
        return this.documentoExpedidor;
    }

    @Column(name = "cnpj_expedidor")
    public String getDocumentoExpedidorString() {
        if (this.getDocumentoExpedidor() != null) {
            return this.documentoExpedidor.getNoMask();
        }

        return null;
    }

    /**
     * @return Retorna um objeto do tipo UCpfCnpj contendo o documento do REMETENTE.
     */
    @Transient
    public UCpfCnpj getDocumentoRemetente() {
        return this.documentoRemetente;
    }

    @Column(name = "cnpj_remetente")
    public String getDocumentoRemetenteString() {
        if (this.getDocumentoRemetente() != null) {
            return this.documentoRemetente.getNoMask();
        }

        return null;
    }

    @Transient
    public UCpfCnpj getDocumentoEmitente() {
        return this.documentoEmitente;
    }

    /**
     * The emitter column is not nullable. A null documentoEmitente makes this return null, and a
     * persist then cannot satisfy the column.
     */
    @Column(name = "cnpj_emit", length = 14, nullable = false)
    public String getDocumentoEmitenteString() {
        if (this.getDocumentoEmitente() != null) {
            return this.getDocumentoEmitente().getNoMask();
        }

        return null;
    }

    /**
     * @return Retorna o valor booleano de {@link #confirmadoRecebimento}.
     */
    @Column(name = "confirmado_recebimento")
    public Boolean getConfirmadoRecebimento() {
        return this.confirmadoRecebimento;
    }

    /**
     * Deprecated mapping that writes the same value as getDataHoraEmissao, cut to a date by
     * TemporalType.DATE, so data_emissao follows data_hora_emissao on every write.
     */
    @Column(name = "data_emissao")
    @Temporal(value = TemporalType.DATE)
    @Deprecated
    public Date getDataEmissao() {
        return this.getDataHoraEmissao();
    }

    @Column(name = "data_hora_emissao")
    @Type(type = "datetimeoffset")
    public Date getDataHoraEmissao() {
        // Falls back to the deprecated field, so callers or rows that only set dataEmissao still
        // produce an emission date here and in everything derived from it.
        if (this.dataHoraEmissao == null) {
            return this.dataEmissao;
        }

        return this.dataHoraEmissao;
    }

    /**
     * @return Retorna a data em que este documento foi confirmado para recebimento
     * @see #getConfirmadoRecebimento()
     */
    @Column(name = "dt_hr_confirmacao_recebimento")
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getDataHoraConfirmacaoRecebimento() {
        return this.dataHoraConfirmacaoRecebimento;
    }

    /**
     * @return Retorna a data de entrada do documento na base de dados.
     */
    @Column(name = "data_hora_entrada")
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getDataHoraEntrada() {
        return this.dataHoraEntrada;
    }

    @Column(name = "data_hora_processamento")
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getDataHoraProcessamento() {
        return this.dataHoraProcessamento;
    }

    @Column(name = "timezone_data_processamento")
    public String getTimezoneDataProcessamento(){
        return this.timezoneDataProcessamento;
    }

    @Column(name = "data_hora_recebimento")
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getDataHoraRecebimento() {
        return this.dataHoraRecebimento;
    }

    @Column(name = "digest_value", length = 512)
    public String getDigestValue() {
        return this.digestValue;
    }

    @Transient
    public String getDigestValueAssinatura() {
        return this.digestValueAssinatura;
    }

    @Transient
    public MODELO_ME getModelo() {
        // Not cached: codModelo goes through MODELO_ME.fromString on every call, so a change
        // through setModeloString shows up at once.
        return MODELO_ME.fromString(this.codModelo);
    }

    @Column(name = "modelo", length = 3, nullable = false)
    public String getModeloString() {
        return this.codModelo;
    }

    @Column(name = "municipio_emitente")
    public String getMunicipioEmitente() {
        return this.municipioEmitente;
    }

    @Column(name = "natureza_operacao")
    public String getNaturezaOperacao() {
        return this.naturezaOperacao;
    }

    @Column(name = "num_doc_fiscal", nullable = false)
    public Long getNumDocFiscal() {
        return this.numDocFiscal;
    }

    /**
     * Retorna o número de vezes que o documento fora consultado no SEFAZ pela TAREFA do SCHEDULE.
     * 
     * @return Número de vezes que a TAREFA tentou consultar o documento no SEFAZ.
     */
    @Column(name = "num_vezes_exec_agendamento")
    public Integer getNumVezesExecAgendamento() {
        return this.numVezesExecAgendamento;
    }

    @Column(name = "razao_social_emitente")
    public String getRazaoSocialEmitente() {
        return this.razaoSocialEmitente;
    }

    @Column(name = "razao_social_destinatario")
    public String getRazaoSocialDestinatario() {
        return this.razaoSocialDestinatario;
    }

    /**
     * @return the razaoSocialTransportador
     */
    @Column(name = "razao_social_transportador")
    public String getRazaoSocialTransportador() {
        return this.razaoSocialTransportador;
    }

    /**
     * @param razaoSocialTransportador
     *            the razaoSocialTransportador to set
     */
    public void setRazaoSocialTransportador(String razaoSocialTransportador) {
        this.razaoSocialTransportador = razaoSocialTransportador;
    }

    /**
     * @return the razaoSocialTomador
     */
    @Column(name = "razao_social_tomador")
    public String getRazaoSocialTomador() {
        return this.razaoSocialTomador;
    }

    /**
     * @param razaoSocialTomador
     *            the razaoSocialTomador to set
     */
    public void setRazaoSocialTomador(String razaoSocialTomador) {
        this.razaoSocialTomador = razaoSocialTomador;
    }

    /**
     * @return the razaoSocialRecebedor
     */
    @Column(name = "razao_social_recebedor")
    public String getRazaoSocialRecebedor() {
        return this.razaoSocialRecebedor;
    }

    /**
     * @param razaoSocialRecebedor
     *            the razaoSocialRecebedor to set
     */
    public void setRazaoSocialRecebedor(String razaoSocialRecebedor) {
        this.razaoSocialRecebedor = razaoSocialRecebedor;
    }

    /**
     * @return the razaoSocialExpedidor
     */
    @Column(name = "razao_social_expedidor")
    public String getRazaoSocialExpedidor() {
        return this.razaoSocialExpedidor;
    }

    /**
     * @param razaoSocialExpedidor
     *            the razaoSocialExpedidor to set
     */
    public void setRazaoSocialExpedidor(String razaoSocialExpedidor) {
        this.razaoSocialExpedidor = razaoSocialExpedidor;
    }

    /**
     * @return the razaoSocialRemetente
     */
    @Column(name = "razao_social_remetente")
    public String getRazaoSocialRemetente() {
        return this.razaoSocialRemetente;
    }

    /**
     * @param razaoSocialRemetente
     *            the razaoSocialRemetente to set
     */
    public void setRazaoSocialRemetente(String razaoSocialRemetente) {
        this.razaoSocialRemetente = razaoSocialRemetente;
    }

    @Column(name = "serie", nullable = false)
    public Integer getSerie() {
        return this.serie;
    }

    @Column(name = "status_arquivo_aut")
    public Integer getStatusArquivoAutorizacaoInt() {
        if (this.getStatusArquivoAutorizacao() != null) {
            return this.getStatusArquivoAutorizacao().getCodigo();
        }

        return null;
    }

    public void setStatusArquivoAutorizacaoInt(Integer statusArquivoAutorizacaoInt) {
        if (statusArquivoAutorizacaoInt != null) {
            this.setStatusArquivoAutorizacao(STATUS_ARQUIVO.fromValue(statusArquivoAutorizacaoInt));
        }

    }

    @Transient
    public STATUS_ARQUIVO getStatusArquivoAutorizacao() {
        return this.statusArquivoAutorizacao;
    }

    public void setStatusArquivoAutorizacao(STATUS_ARQUIVO statusArquivoAutorizacao) {
        this.statusArquivoAutorizacao = statusArquivoAutorizacao;
    }

    @Column(name = "origem_arquivo_aut")
    public Integer getOrigemArquivoAutorizacaoInt() {
        if (this.getOrigemArquivoAutorizacao() != null) {
            return this.getOrigemArquivoAutorizacao().getCodigo();
        }

        return null;
    }

    public void setOrigemArquivoAutorizacaoInt(Integer origemArquivoAutorizacaoInt) {
        if (origemArquivoAutorizacaoInt != null) {
            this.setOrigemArquivoAutorizacao(ORIGEM_ARQUIVO.fromValue(origemArquivoAutorizacaoInt));
        }
    }

    @Transient
    public ORIGEM_ARQUIVO getOrigemArquivoAutorizacao() {
        return this.origemArquivoAutorizacao;
    }

    public void setOrigemArquivoAutorizacao(ORIGEM_ARQUIVO origemArquivoAutorizacao) {
        this.origemArquivoAutorizacao = origemArquivoAutorizacao;
    }

    @Column(name = "origem_arquivo_can")
    public Integer getOrigemArquivoCancelamentoInt() {
        if (this.getOrigemArquivoCancelamento() != null) {
            return this.getOrigemArquivoCancelamento().getCodigo();
        }

        return null;
    }

    public void setOrigemArquivoCancelamentoInt(Integer origemArquivoCancelamentoInt) {
        if (origemArquivoCancelamentoInt != null) {
            this.setOrigemArquivoCancelamento(ORIGEM_ARQUIVO.fromValue(origemArquivoCancelamentoInt));
        }
    }

    @Transient
    public ORIGEM_ARQUIVO getOrigemArquivoCancelamento() {
        return this.origemArquivoCancelamento;
    }

    public void setOrigemArquivoCancelamento(ORIGEM_ARQUIVO origemArquivoCancelamento) {
        this.origemArquivoCancelamento = origemArquivoCancelamento;
    }

    @Column(name = "status_arquivo_can")
    public Integer getStatusArquivoCancelamentoInt() {
        if (this.getStatusArquivoCancelamento() != null) {
            return this.getStatusArquivoCancelamento().getCodigo();
        }

        return null;
    }

    public void setStatusArquivoCancelamentoInt(Integer statusArquivoCancelamentoInt) {
        if (statusArquivoCancelamentoInt != null) {
            this.setStatusArquivoCancelamento(STATUS_ARQUIVO.fromValue(statusArquivoCancelamentoInt));
        }

    }

    @Transient
    public STATUS_ARQUIVO getStatusArquivoCancelamento() {
        return this.statusArquivoCancelamento;
    }

    public void setStatusArquivoCancelamento(STATUS_ARQUIVO statusArquivoCancelamento) {
        this.statusArquivoCancelamento = statusArquivoCancelamento;
    }

    @Column(name = "status_documento")
    public Integer getStatusDocumentoInt() {
        if (this.getStatusDocumento() != null) {
            return this.getStatusDocumento().getCodigo();
        }

        return null;
    }

    public void setStatusDocumentoInt(Integer statusDocumentoInt) {
        if (statusDocumentoInt != null) {
            this.setStatusDocumento(STATUS_DOCUMENTO.fromValue(statusDocumentoInt));
        }

    }

    @Transient
    public STATUS_DOCUMENTO getStatusDocumento() {
        return this.statusDocumento;
    }

    public void setStatusDocumento(STATUS_DOCUMENTO statusDocumento) {
        this.statusDocumento = statusDocumento;
    }

    /**
     * Stops a status that already records a completed consultation from being replaced by one that
     * does not. Any other change goes through. If the current status answers true to
     * isStatusConsultaRealizada() and the new one answers false, the method returns early and
     * keeps the current status. A new status that also answers true replaces it, and so does any
     * status when the field is still null.
     */
    public void setStatusDocumentoPreservando(STATUS_DOCUMENTO statusDocumento) {
        if (this.statusDocumento != null && this.statusDocumento.isStatusConsultaRealizada()
                && !statusDocumento.isStatusConsultaRealizada()) {
            // preserva o valor.
            return;
        }
        this.statusDocumento = statusDocumento;
    }

    /**
     * Código do status de entrada do documento recebido de um terceiro.
     * 
     * @return O código de {@link #getStatusEntrada()}, ou {@code null} quando este não estiver definido.
     */
    @Column(name = "status_entrada")
    public Integer getStatusEntradaInt() {
        if (this.getStatusEntrada() != null) {
            return this.getStatusEntrada().getCodigo();
        }

        return null;
    }

    public void setStatusEntradaInt(Integer statusEntradaInt) {
        if (statusEntradaInt != null) {
            this.setStatusEntrada(STATUS_ENTRADA.fromValue(statusEntradaInt));
        }

    }

    /**
     * Status de entrada do documento recebido de um terceiro.
     * 
     * @return Um {@link STATUS_ENTRADA} utilizado para obter o estado da ENTRADA do documento dentro do sistema.
     */
    @Transient
    public STATUS_ENTRADA getStatusEntrada() {
        return this.statusEntrada;
    }

    public void setStatusEntrada(STATUS_ENTRADA statusEntrada) {
        this.statusEntrada = statusEntrada;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "usuario_resp_registro_entrada")
    public EUsuario getUsuarioRespRegistroEntrada() {
        return this.usuarioRespRegistroEntrada;
    }

    public void setUsuarioRespRegistroEntrada(EUsuario usuarioRespRegistroEntrada) {
        this.usuarioRespRegistroEntrada = usuarioRespRegistroEntrada;
    }

    /**
     * Retorna o resumo do status de entrada e, quando efetivada, o username do usuário responsável.
     * 
     * @see #getUsuarioRespRegistroEntrada()
     */
    @Transient
    public String getRegistroEntradaEfetivadoPor() {
        // Requires statusEntrada to be set, because its summary is read unconditionally. For an
        // effective status with summary S and a linked user u, the result is "S por u". Otherwise
        // it is S alone. The user association is lazy, so reading the username may need an open
        // session.
        final StringBuilder sb = new StringBuilder();

        sb.append(this.getStatusEntrada().getResumo());

        if (this.getStatusEntrada().isEfetivada() && this.getUsuarioRespRegistroEntrada() != null) {
            sb.append(" por ").append(this.getUsuarioRespRegistroEntrada().getUsername());
        }

        return sb.toString();
    }

    /**
     * Indica se o documento já foi verificado nos servidores do governo por meio da chave de acesso
     * 
     * @return Retorna o valor atribuído por meio do método {@link #setVerificadoSefaz(Boolean)}.
     */
    @Column(name = "verificado_sefaz")
    public Boolean getVerificadoSefaz() {
        return this.verificadoSefaz;
    }

    public void setVerificadoSefaz(Boolean verificadoSefaz) {
        this.verificadoSefaz = verificadoSefaz;
    }

    @Transient
    public TIPO_AMBIENTE getTipoAmbiente() {
        return this.tipoAmbiente;
    }

    @Column(name = "tipo_ambiente")
    public Integer getTipoAmbienteInt() {
        if (this.getTipoAmbiente() != null) {
            return this.getTipoAmbiente().getValue();
        }

        return null;
    }

    /**
     * Retorna um {@code TIPO_DOCUMENTO} pelo conteúdo que fora salvo em {@code getXmlAutorizacao()}.
     * <P>
     * Caso a chamada deste método ocorra onde o xml de autorização é nulo, este vai somente retornar {@code null}.
     * 
     * @return Um {@link TIPO_DOCUMENTO} identificando o tipo do DOCUMENTO AUTORIZADO conforme a chamada de
     *         {@link TIPO_DOCUMENTO#identificaTipoDocumento(String)}, retorna {@code null} quando
     *         {@link #getXmlAutorizacao()} retorna endereço NULO.
     */
    @Transient
    public TIPO_DOCUMENTO getTipoDocumento() {
        // Detection runs once. The first read with an XML present stores the result, and later
        // reads return it. setXmlAutorizacao does not clear it, so after swapping the XML,
        // setTipoDocumento(null) is needed for a fresh detection.
        if (this.tipoDocumento == null && this.xmlAutorizacao != null) {
            this.tipoDocumento = TIPO_DOCUMENTO.identificaTipoDocumento(this.xmlAutorizacao);
        }

        return this.tipoDocumento;
    }

    @Transient
    public TIPO_EMISSAO getTipoEmissao() {
        // Evitando uma chamada desnecessária.
        if (this.tipoEmissao != null) {
            return this.tipoEmissao;
        }

        // Reached only when no explicit type was set or loaded. The type then comes from the
        // access key, and with neither present the result is null.
        if (this.getChaveAcesso() != null) {
            return this.getChaveAcesso().getTipoEmissao();
        }

        return null;
    }

    @Column(name = "tipo_emissao")
    public Integer getTipoEmissaoInt() {
        // Because the value is derived through getTipoEmissao, a row can store a type taken from
        // the access key. On the next load, setTipoEmissaoInt turns that stored value into an
        // explicit one.
        return this.getTipoEmissao() != null ? this.getTipoEmissao().getValue() : null;
    }

    @Transient
    public UF getUfEmitente() {
        return this.ufEmitente;
    }

    @Column(name = "uf_emitente", nullable = false)
    public String getUfEmitenteSigla() {
        // uf_emitente is not nullable, so a persist with no UF set cannot satisfy this column.
        if (this.getUfEmitente() != null) {
            return this.getUfEmitente().getSigla();
        }

        return null;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "usuario_resp_confirmacao")
    public EUsuario getUsuarioRespConfirmacaoRecebimento() {
        return this.usuarioRespConfirmacaoRecebimento;
    }

    /**
     * Authorization and cancellation versions are stored as text of at most 10 characters.
     * getVersaoMe picks one of them by document type.
     */
    @Column(name = "versao_doc_aut", length = 10)
    public String getVersaoDocumentoAutorizacao() {
        return this.versaoDocumentoAutorizacao;
    }

    @Column(name = "versao_doc_can", length = 10)
    public String getVersaoDocumentoCancelamento() {
        return this.versaoDocumentoCancelamento;
    }

    /**
     * Este campo retorna o conteúdo do documento de autorização.
     * 
     * @return um objeto do tipo XML representado como uma string.
     */
    @Lob
    @Column(name = "xml_autorizacao")
    public String getXmlAutorizacao() {
        return this.xmlAutorizacao;
    }

    @Lob
    @Column(name = "xml_cancelamento")
    public String getXmlCancelamento() {
        return this.xmlCancelamento;
    }

    @Transient
    public String getXmlAutorizacaoOriginal() {
        return xmlAutorizacaoOriginal;
    }

    @Transient
    public String getXmlCancelamentoOriginal() {
        return xmlCancelamentoOriginal;
    }

    /**
     * Mapped as a Long with a declared length of 15.
     */
    @Column(name = "prot_rec_upload_publico", length = 15)
    public Long getProtocoloUploadPublico() {
        return this.protocoloUploadPublico;
    }

    public void setProtocoloUploadPublico(Long protocoloUploadPublico) {
        this.protocoloUploadPublico = protocoloUploadPublico;
    }

    @Column(name = "data_prot_rec_upload_publico")
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getDataProtocoloUploadPublico() {
        return this.dataProtocoloUploadPublico;
    }

    public void setDataProtocoloUploadPublico(Date dataProtocoloUploadPublico) {
        this.dataProtocoloUploadPublico = dataProtocoloUploadPublico;
    }

    public void setAnoMes(String anoMes) {
        this.anoMes = anoMes;
    }

    public void setChaveAcesso(IChaveAcesso chaveAcesso) {
        // Accepts the interface but stores only the ChaveAcesso implementation. Any other
        // implementation is rejected with IllegalArgumentException before the field changes, and
        // null clears the key.
        if (chaveAcesso != null && !(chaveAcesso instanceof ChaveAcesso)) {
            throw new IllegalArgumentException("Era esperada uma instância de ChaveAcesso");
        }
        this.chaveAcesso = (ChaveAcesso) chaveAcesso;
    }

    public void setChaveAcessoString(String chaveAcessoString) {
        // Blank or null text clears the key. Other text is handed to the ChaveAcesso constructor,
        // and this is the path Hibernate uses when loading chave_acesso.
        if (StringUtils.isNotBlank(chaveAcessoString)) {
            this.setChaveAcesso(new ChaveAcesso(chaveAcessoString));
        } else {
            this.setChaveAcesso(null);
        }
    }

    /**
     * Armazena o documento do destinatário
     * 
     * @param cnpjDestinatario
     *            {@link UCpfCnpj} contendo o documento a ser armazenado.
     */
    public void setDocumentoDestinatario(UCpfCnpj cnpjDestinatario) {
        this.documentoDestinatario = cnpjDestinatario;
    }

    /**
     * @see EMeRecebida#setDocumentoDestinatario(UCpfCnpj)
     * @param documentoDestinatarioString
     *            texto contendo o documento a ser armazenado.
     */
    public void setDocumentoDestinatarioString(String documentoDestinatarioString) {
        // Blank or whitespace-only text clears the document, so it is written as NULL on the next
        // flush. Other text becomes a new UCpfCnpj. The transport party setters below repeat this
        // rule.
        if (StringUtils.isNotBlank(documentoDestinatarioString)) {
            this.setDocumentoDestinatario(new UCpfCnpj(documentoDestinatarioString));
        } else {
            this.setDocumentoDestinatario(null);
        }
    }

    /**
     * @param documentoTransportador
     *            the documentoTransportador to set
     */
    public void setDocumentoTransportador(UCpfCnpj documentoTransportador) {
        this.documentoTransportador = documentoTransportador;
    }

    /**
     * @param documentoTransportadorString
     *            the documentoTransportadorString to set
     */
    public void setDocumentoTransportadorString(String documentoTransportadorString) {
        if (StringUtils.isNotBlank(documentoTransportadorString)) {
            this.setDocumentoTransportador(new UCpfCnpj(documentoTransportadorString));
        } else {
            this.setDocumentoTransportador(null);
        }
    }

    /**
     * @param documentoTomador
     *            the documentoTomador to set
     */
    public void setDocumentoTomador(UCpfCnpj documentoTomador) {
        this.documentoTomador = documentoTomador;
    }

    /**
     * @param documentoTomadorString
     *            the documentoTomadorString to set
     */
    public void setDocumentoTomadorString(String documentoTomadorString) {
        if (StringUtils.isNotBlank(documentoTomadorString)) {
            this.setDocumentoTomador(new UCpfCnpj(documentoTomadorString));
        } else {
            this.setDocumentoTomador(null);
        }
    }

    /**
     * @param documentoRecebedor
     *            the documentoRecebedor to set
     */
    public void setDocumentoRecebedor(UCpfCnpj documentoRecebedor) {
        this.documentoRecebedor = documentoRecebedor;
    }

    /**
     * @param documentoRecebedorString
     *            the documentoRecebedorString to set
     */
    public void setDocumentoRecebedorString(String documentoRecebedorString) {
        if (StringUtils.isNotBlank(documentoRecebedorString)) {
            this.setDocumentoRecebedor(new UCpfCnpj(documentoRecebedorString));
        } else {
            this.setDocumentoRecebedor(null);
        }
    }

    /**
     * @param documentoExpedidor
     *            the documentoExpedidor to set
     */
    public void setDocumentoExpedidor(UCpfCnpj documentoExpedidor) {
        this.documentoExpedidor = documentoExpedidor;
    }

    /**
     * @param documentoExpedidorString
     *            the documentoExpedidorString to set
     */
    public void setDocumentoExpedidorString(String documentoExpedidorString) {
        if (StringUtils.isNotBlank(documentoExpedidorString)) {
            this.setDocumentoExpedidor(new UCpfCnpj(documentoExpedidorString));
        } else {
            this.setDocumentoExpedidor(null);
        }
    }

    /**
     * @param documentoRemetente
     *            the documentoRemetente to set
     */
    public void setDocumentoRemetente(UCpfCnpj documentoRemetente) {
        this.documentoRemetente = documentoRemetente;
    }

    /**
     * @param documentoRemetenteString
     *            the documentoRemetenteString to set
     */
    public void setDocumentoRemetenteString(String documentoRemetenteString) {
        if (StringUtils.isNotBlank(documentoRemetenteString)) {
            this.setDocumentoRemetente(new UCpfCnpj(documentoRemetenteString));
        } else {
            this.setDocumentoRemetente(null);
        }
    }

    public void setDocumentoEmitenteString(String documentoEmitente) {
        // Same blank-to-null rule as the other party setters. Here, though, a null emitter
        // conflicts with the non-nullable cnpj_emit column on the next write.
        if (StringUtils.isNotBlank(documentoEmitente)) {
            this.setDocumentoEmitente(new UCpfCnpj(documentoEmitente));
        } else {
            this.setDocumentoEmitente(null);
        }
    }

    public void setDocumentoEmitente(UCpfCnpj documentoEmitente) {
        this.documentoEmitente = documentoEmitente;
    }

    /**
     * Marca se o recebimento do documento foi confirmado.
     * 
     * @param confirmadoRecebimento
     *            {@code true} quando o recebimento foi confirmado.
     */
    public void setConfirmadoRecebimento(Boolean confirmadoRecebimento) {
        this.confirmadoRecebimento = confirmadoRecebimento;
    }

    @Deprecated
    public void setDataEmissao(Date dataEmissao) {
        // While dataHoraEmissao is null, getDataHoraEmissao falls back to this field, so the value
        // set here is visible through both emission getters.
        this.dataEmissao = dataEmissao;

        if (this.getDataHoraEmissao() == null) {
            // Garante que a dataHora esteja setada como preferencial.
            this.setDataHoraEmissao(dataEmissao);
        }
    }

    public void setDataHoraEmissao(Date dataHoraEmissao) {
        this.dataHoraEmissao = dataHoraEmissao;
    }

    /**
     * @param dataHoraConfirmacaoRecebimento
     *            A data em que o recebimento do documento foi confirmado
     */
    public void setDataHoraConfirmacaoRecebimento(Date dataHoraConfirmacaoRecebimento) {
        this.dataHoraConfirmacaoRecebimento = dataHoraConfirmacaoRecebimento;
    }

    /**
     * Método utilizado para armazenar a data de entrada do documento no sistema.
     * 
     * @param dataHoraEntrada
     *            Data de entrada do documento.
     */
    public void setDataHoraEntrada(Date dataHoraEntrada) {
        this.dataHoraEntrada = dataHoraEntrada;
    }

    public void setDataHoraProcessamento(Date dataHoraProcessamento) {
        this.dataHoraProcessamento = dataHoraProcessamento;
    }

    public void setTimezoneDataProcessamento(String timezoneDataProcessamento){
        this.timezoneDataProcessamento = timezoneDataProcessamento;
    }
    /**
     * @param dataRecebimento
     *            Data de recebimento do documento.
     */
    public void setDataHoraRecebimento(Date dataRecebimento) {
        this.dataHoraRecebimento = dataRecebimento;
    }

    public void setDigestValue(String digestValue) {
        this.digestValue = digestValue;
    }

    public void setDigestValueAssinatura(String digestValueAssinatura) {
        this.digestValueAssinatura = digestValueAssinatura;
    }

    public void setModelo(MODELO_ME modelo) {
        // Stores modelo.getValue() as the raw code, or null, so getModeloString and getModelo both
        // reflect the new model at once.
        if (modelo != null) {
            this.codModelo = modelo.getValue();
        } else {
            this.codModelo = null;
        }
    }

    public void setModeloString(String modeloString) {
        // Blank text becomes null, so the non-nullable modelo column receives no empty code.
        if (StringUtils.isNotBlank(modeloString)) {
            this.codModelo = modeloString;
        } else {
            this.codModelo = null;
        }
    }

    public void setMunicipioEmitente(String municipioEmitente) {
        this.municipioEmitente = municipioEmitente;
    }

    public void setNaturezaOperacao(String naturezaOperacao) {
        this.naturezaOperacao = naturezaOperacao;
    }

    public void setNumDocFiscal(Long numeroNota) {
        this.numDocFiscal = numeroNota;
    }

    public void setNumVezesExecAgendamento(Integer numVezesAgendada) {
        this.numVezesExecAgendamento = numVezesAgendada;
    }

    public void setRazaoSocialEmitente(String razaoSocialEmitente) {
        this.razaoSocialEmitente = razaoSocialEmitente;
    }

    public void setRazaoSocialDestinatario(String razaoSocialDestinatario) {
        this.razaoSocialDestinatario = razaoSocialDestinatario;
    }

    public void setSerie(Integer serie) {
        this.serie = serie;
    }

    public void setTipoAmbiente(TIPO_AMBIENTE tipoAmbiente) {
        this.tipoAmbiente = tipoAmbiente;
    }

    public void setTipoAmbienteInt(Integer tipoAmbienteInt) {
        // A null code is ignored and the current environment stays, which also keeps it out of any
        // change to equals and hashCode.
        if (tipoAmbienteInt != null) {
            this.setTipoAmbiente(TIPO_AMBIENTE.fromValue(tipoAmbienteInt));
        }
    }

    /**
     * Seta o tipo de documento que fora processado
     * 
     * @param tipoDocumento
     *            Um {@link TIPO_DOCUMENTO} identificando o tipo do xml processado.
     */
    public void setTipoDocumento(TIPO_DOCUMENTO tipoDocumento) {
        this.tipoDocumento = tipoDocumento;
    }

    public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
        this.tipoEmissao = tipoEmissao;
    }

    public void setTipoEmissaoInt(Integer tipoEmissaoInt) {
        if (tipoEmissaoInt != null) {
            this.setTipoEmissao(TIPO_EMISSAO.fromValue(tipoEmissaoInt));
        }
    }

    public void setUfEmitente(UF ufEmitente) {
        this.ufEmitente = ufEmitente;
    }

    public void setUfEmitenteSigla(String ufEmitenteSigla) {
        // Blank text is ignored and the current UF is kept. Other text is resolved through
        // UF.fromSigla.
        if (StringUtils.isNotBlank(ufEmitenteSigla)) {
            this.setUfEmitente(UF.fromSigla(ufEmitenteSigla));
        }
    }

    /**
     * Usuário responsável pela confirmação do recebimento do documento.
     * 
     * @param usuarioRespConfirmacaoRecebimento
     *            Um {@link EUsuario} que indica que tal usuário confirmou o recebimento do documento.
     */
    public void setUsuarioRespConfirmacaoRecebimento(EUsuario usuarioRespConfirmacaoRecebimento) {
        this.usuarioRespConfirmacaoRecebimento = usuarioRespConfirmacaoRecebimento;
    }

    public void setVersaoDocumentoAutorizacao(String versaoDocumento) {
        this.versaoDocumentoAutorizacao = versaoDocumento;
    }

    public void setVersaoDocumentoCancelamento(String versaoDocumentoCancelamento) {
        this.versaoDocumentoCancelamento = versaoDocumentoCancelamento;
    }

    /**
     * Armazena o conteúdo do xml de autorização.
     * 
     * @param xmlProcAutorizacao
     *            Conteúdo do xml a ser armazenado na base de dados.
     */
    public void setXmlAutorizacao(String xmlProcAutorizacao) {
        this.xmlAutorizacao = xmlProcAutorizacao;
    }

    public void setXmlCancelamento(String xmlProcCancelamento) {
        this.xmlCancelamento = xmlProcCancelamento;
    }

    public void setXmlAutorizacaoOriginal(String xmlProcAutorizacaoOriginal) {
        this.xmlAutorizacaoOriginal = xmlProcAutorizacaoOriginal;
    }

    public void setXmlCancelamentoOriginal(String xmlProcCancelamentoOriginal) {
        this.xmlCancelamentoOriginal = xmlProcCancelamentoOriginal;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Null number, series, name and emitter document print as empty text. The emitter document
        // is shown through getWithMask(), and the emission date is formatted down to milliseconds.
        builder.append("Num. Documento: ").append(this.getNumDocFiscal() != null ? this.getNumDocFiscal() : "").append(", ");
        builder.append("Serie: ").append(this.getSerie() != null ? this.getSerie() : "").append(", ");
        builder.append("Emitente: ").append(this.getRazaoSocialEmitente() != null ? this.getRazaoSocialEmitente() : "").append(
                ", ");
        builder.append("CNPJ: ").append(this.getDocumentoEmitente() != null ? this.getDocumentoEmitente().getWithMask() : "").append(
                ", ");
        builder.append("Data Emissao: ").append(Data.formatar(this.getDataHoraEmissao(), "dd/MM/yyyy HH:mm:ss.SSS"));

        return builder.toString();
    }

    @Transient
    public VERSAO_ME getVersaoMe() {
        // Starts from the authorization version and switches to the cancellation version only when
        // the detected type is a cancellation. With no authorization XML, the type is null and the
        // authorization version stays.
        String versao = this.getVersaoDocumentoAutorizacao();
        if (this.getTipoDocumento() != null) {
            if (this.getTipoDocumento().isCancelamento()) {
                versao = this.getVersaoDocumentoCancelamento();
            } else if (this.getTipoDocumento().isAutorizacao()) {
                versao = this.getVersaoDocumentoAutorizacao();
            }
        }

        final MODELO_ME modelo = this.getModelo();
        // Needs both a version and a model, otherwise it returns null. The lookup is always made
        // with OPERACAO.ENVIO, whichever XML the version came from.
        if (versao != null && modelo != null) {
            return VERSAO_ME.from(versao, modelo, OPERACAO.ENVIO);
        }

        return null;
    }

    /**
     * Indica se o documento já foi verificado nos servidores do intermediário por meio da chave de acesso.
     * 
     * @return Retorna o valor atribuído por meio do método {@link #setVerificadoSefazIntermediario(Boolean)}.
     */
    @Column(name = "verificado_sefaz_interm")
    public Boolean getVerificadoSefazIntermediario() {
        return this.verificadoSefazIntermediario;
    }

    public void setVerificadoSefazIntermediario(Boolean verificadoSefazIntermediario) {
        this.verificadoSefazIntermediario = verificadoSefazIntermediario;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines the inherited hash with the access key and environment using the usual
        // multiplier 31. These are the same fields equals compares, so equal instances hash alike.
        int result = super.hashCode();
        result = prime * result + (this.chaveAcesso == null ? 0 : this.chaveAcesso.hashCode());
        result = prime * result + (this.tipoAmbiente == null ? 0 : this.tipoAmbiente.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The inherited equals must agree first, so two instances it rejects are never equal here,
        // even with the same key.
        if (!super.equals(obj)) {
            return false;
        }
        // Requires the exact same runtime class, so an instance of any subclass never equals an
        // EMeRecebida.
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        final EMeRecebida other = (EMeRecebida) obj;
        if (this.chaveAcesso == null) {
            if (other.chaveAcesso != null) {
                return false;
            }
        } else if (!this.chaveAcesso.equals(other.chaveAcesso)) {
            return false;
        }
        // Environments are compared by reference with !=.
        if (this.tipoAmbiente != other.tipoAmbiente) {
            return false;
        }
        return true;
    }

    @Column(name = "dt_hr_ult_cons_sefaz")
    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getDataHoraUltimaConsultaSefaz() {
        return this.dataHoraUltimaConsultaSefaz;
    }

    public void setDataHoraUltimaConsultaSefaz(Date dataHoraUltimaConsultaSefaz) {
        this.dataHoraUltimaConsultaSefaz = dataHoraUltimaConsultaSefaz;
    }

    @Transient
    public MANIFESTO_DESTINATARIO getManifestoDestinatario() {
        return this.manifestoDestinatario;
    }

    public void setManifestoDestinatario(MANIFESTO_DESTINATARIO situacaoConfirmacao) {
        this.manifestoDestinatario = situacaoConfirmacao;
    }

    @Column(name = "manifesto_destinatario")
    public Integer getManifestoDestinatarioInt() {
        // The manifest situation is stored as its code. The setter ignores null and converts other
        // codes through fromValue.
        if (this.getManifestoDestinatario() != null) {
            return this.getManifestoDestinatario().getCodigo();
        }

        return null;
    }

    public void setManifestoDestinatarioInt(Integer statusConfirmacaoInt) {
        if (statusConfirmacaoInt != null) {
            this.setManifestoDestinatario(MANIFESTO_DESTINATARIO.fromValue(statusConfirmacaoInt));
        }

    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "usuario_manifesto_vigente")
    public EUsuario getUsuarioManifesto() {
        return this.usuarioManifesto;
    }

    public void setUsuarioManifesto(EUsuario usuarioManifesto) {
        this.usuarioManifesto = usuarioManifesto;
    }

    @Column(name = "dt_ciencia_operacao")
    public Date getDataCienciaOperacao() {
        return this.dataCienciaOperacao;
    }

    public void setDataCienciaOperacao(Date dataCienciaOperacao) {
        this.dataCienciaOperacao = dataCienciaOperacao;
    }

    @Column(length = 25)
    public String getNsu() {
        return nsu;
    }

    public void setNsu(String nsu) {
        this.nsu = nsu;
    }

    /**
     * Numeric total stored in vlr_total_documento as a Double.
     */
    @Column(name = "vlr_total_documento", precision = 3)
    public Double getValorTotalDocumento() {
        return this.valorTotalDocumento;
    }

    public void setValorTotalDocumento(Double valorTotalDocumento) {
        this.valorTotalDocumento = valorTotalDocumento;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "id_consulta_destinatario")
    @ForeignKey(name = "fk9b87792036bc5580")
    public EConsultaDestinatario getConsultaDestinatario() {
        return consultaDestinatario;
    }

    public void setConsultaDestinatario(EConsultaDestinatario consultaDestinatario) {
        this.consultaDestinatario = consultaDestinatario;
    }

    @Transient
    public Boolean getIsCTeLotacao() {
        // These CT-e values are not persisted. getModalCTe returns 1 on a fresh or loaded instance
        // until setModalCTe runs.
        return this.isCTeLotacao;
    }

    public void setIsCTeLotacao(Boolean isCTeLotacao) {
        this.isCTeLotacao = isCTeLotacao;
    }

    /**
     * @return 1: Rodoviário - 2: Aéreo - 3: Aquaviário - 4: Ferroviário - 5: Dutoviário - 6: Multimodal
     */
    @Transient
    public Integer getModalCTe() {
        return this.modalCTe;
    }

    /**
     * @param modalCTe
     *            1: Rodoviário - 2: Aéreo - 3: Aquaviário - 4: Ferroviário - 5: Dutoviário - 6: Multimodal
     */
    public void setModalCTe(Integer modalCTe) {
        this.modalCTe = modalCTe;
    }

    @Transient
    public Boolean getIsSimplesNacional() {
        return this.isSimplesNacional;
    }

    public void setIsSimplesNacional(Boolean isSimplesNacional) {
        this.isSimplesNacional = isSimplesNacional;
    }

    @Transient
    public Long getNProt() {
        return this.nProt;
    }

    public void setNProt(Long nProt) {
        this.nProt = nProt;
    }

    @Transient
    public Date getDhProt() {
        return this.dhProt;
    }

    public void setDhProt(Date dhProt) {
        this.dhProt = dhProt;
    }

    @Transient
    public String getMensagemFisco() {
        return this.mensagemFisco;
    }

    public void setMensagemFisco(String mensagemFisco) {
        this.mensagemFisco = mensagemFisco;
    }

    @Transient
    public String getCodigoMensagemFisco() {
        return this.codigoMensagemFisco;
    }

    public void setCodigoMensagemFisco(String codigoMensagemFisco) {
        this.codigoMensagemFisco = codigoMensagemFisco;
    }

    /**
     * Observação livre associada ao documento.
     * 
     * @return Uma descrição em forma de texto, breve com até 1024 caracteres.
     */
    @Column(name = "observacao", length = 1024)
    public String getObservacao() {
        return this.observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    /**
     * @return Retorna o nome do usuário que realizou a ultima alteração em {@link #getObservacao()}.
     */
    @Column(name = "ultimo_autor_observacao")
    public String getUltimoAutorObservacao() {
        return this.ultimoAutorObservacao;
    }

    public void setUltimoAutorObservacao(String ultimoAutorObservacao) {
        this.ultimoAutorObservacao = ultimoAutorObservacao;
    }

    /**
     * @return Retorna {@code true} se o evento foi gerado automaticamente pelo sistema.
     */
    @Column(name = "evento_automatico")
    public Boolean getEventoAutomatico() {
        return this.eventoAutomatico;
    }

    public void setEventoAutomatico(Boolean eventoAutomatico) {
        this.eventoAutomatico = eventoAutomatico;
    }

    @Transient
    public List<String> getListaChaveAcesso() {
        return listaChaveAcesso;
    }

    public void setListaChaveAcesso(List<String> listaChaveAcesso) {
        this.listaChaveAcesso = listaChaveAcesso;
    }

    @Column(name = "tipo_nota")
    public Integer getTipoNota() {
        return this.tipoNota;
    }

    public void setTipoNota(Integer tipoNota) {
        this.tipoNota = tipoNota;
    }

    @Transient
    public VACCINE_STATUS getVaccineStatus() {
        return this.vaccineStatus;
    }

    public void setVaccineStatus(VACCINE_STATUS vaccineStatus) {
        this.vaccineStatus = vaccineStatus;
    }

    @Column(name = "vaccine_status")
    public Integer getVaccineStatusInt() {
        // Stores getCodigoStatus() of the vaccine status, or null, which preInsert and preUpdate
        // replace with a default before writing.
        if (this.vaccineStatus != null) {
            return this.vaccineStatus.getCodigoStatus();
        }

        return null;
    }

    public void setVaccineStatusInt(Integer vaccineStatus) {
        // Unlike the setters that use fromValue, a null code here clears the field. A subsequent
        // JPA write then fills DFE_SEM_VACCINE.
        if (vaccineStatus != null) {
            try {
                this.setVaccineStatus(VACCINE_STATUS.fromCodigo(vaccineStatus));
            } catch (VaccineStatusNaoReconhecidoException e) {
                // código desconhecido: mantém o status atual
            }
        } else {
            this.setVaccineStatus(null);
        }
    }

    @Transient
    public STATUS_NOOV getNoovStatus() {
        return this.noovStatus;
    }

    public void setNoovStatus(STATUS_NOOV noovStatus) {
        this.noovStatus = noovStatus;
    }

    @Column(name = "status_integracao_noov")
    public Integer getNoovStatusInt() {
        if (this.noovStatus != null) {
            return this.noovStatus.getCodigo();
        }

        return null;
    }

    public void setNoovStatusInt(Integer noovStatusInt) {
        // A null code clears the status, and the next insert or update sets NAO_ENVIADO. Other
        // codes go through STATUS_NOOV.fromCodigo.
        if (noovStatusInt != null) {
            this.setNoovStatus(STATUS_NOOV.fromCodigo(noovStatusInt));
        } else {
            this.setNoovStatus(null);
        }
    }

    @PrePersist
    void preInsert() {
        this.setValorDefaultEmVaccineStatusQuandoNulo();
        this.setValorDefaultEmNoovStatusQuandoNulo();
        tirarQuebraDeLinhasDeObservacoes();
    }

    @PreUpdate
    void preUpdate() {
        this.setValorDefaultEmVaccineStatusQuandoNulo();
        this.setValorDefaultEmNoovStatusQuandoNulo();
        tirarQuebraDeLinhasDeObservacoes();
    }

    private void tirarQuebraDeLinhasDeObservacoes() {
        if (StringUtils.isNotBlank(observacao)) {
            // Removes only the platform's separator sequence, applied as a regular expression, and
            // joins the lines with no space. Where the separator is \n, the text a\nb becomes ab
            // and a lone \r stays in place.
            observacao = observacao.replaceAll(System.lineSeparator(), "");
        }
    }

    /**
     * Package-private, so code in the same package can apply the default outside the lifecycle
     * callbacks. A status already set is never overwritten.
     */
    void setValorDefaultEmVaccineStatusQuandoNulo() {
        if (this.vaccineStatus == null) {
            this.setVaccineStatus(VACCINE_STATUS.DFE_SEM_VACCINE);
        }
    }

    /**
     * Fills NAO_ENVIADO only when no Noov status is set, leaving any existing value alone.
     */
    void setValorDefaultEmNoovStatusQuandoNulo() {
        if (this.noovStatus == null) {
            this.setNoovStatus(STATUS_NOOV.NAO_ENVIADO);
        }
    }

    @Transient
    public int getTamanho() {
        // Counts the XML's bytes in the platform default charset, so accented text can weigh more
        // than its character count. It returns zero when no authorization XML is held.
        if (this.xmlAutorizacao != null) {
            return this.xmlAutorizacao.getBytes().length;
        }

        return 0;
    }

    /**
     * Resolve a data de criação do documento, usando a primeira data preenchida entre entrada, recebimento,
     * processamento, emissão e última consulta ao SEFAZ.
     *
     * @return A data referência de criação do documento.
     */
    @Transient
    public Date getDataHoraCriacao() {
        // The emission step also reaches the deprecated dataEmissao through getDataHoraEmissao's
        // fallback.
        if (this.getDataHoraEntrada() != null) {
            return this.getDataHoraEntrada();
        } else if (this.getDataHoraRecebimento() != null) {
            return this.getDataHoraRecebimento();
        } else if (this.getDataHoraProcessamento() != null) {
            return this.getDataHoraProcessamento();
        } else if (this.getDataHoraEmissao() != null) {
            return this.getDataHoraEmissao();
        }

        // Last resort; when every earlier date is null this one may be null too, and so is the
        // result.
        return this.getDataHoraUltimaConsultaSefaz();
    }

    @Column(name = "timezone_data_hora_emissao")
    public String getTimezoneDataHoraEmissao() {
        return this.timezoneDataHoraEmissao;
    }

    public void setTimezoneDataHoraEmissao(String timezoneDataHoraEmissao) {
        this.timezoneDataHoraEmissao = timezoneDataHoraEmissao;
    }

    /**
     * Retorna a placa do veiculo tração da mdfe a partir do xmlAutorizacao. Para isso utiliza
     * {@link XmlUtil#getConteudoPrimeiraTag(String, String)} para obter a tag <veicTracao/> e, em seguida, o conteúdo
     * da tag <placa/>.
     * 
     * @return Retorna uma string contendo a placa da mdfe ou nulo se não encontrada.
     */
    @Transient
    public String getPlacaVeicTracaoMdfe() {
        // Uses isEmpty rather than isBlank, so whitespace-only XML still goes on to the tag
        // lookups.
        if (StringUtils.isEmpty(this.getXmlAutorizacao())) {
            return null;
        }

        String tagVeicTracao = XmlUtil.getConteudoPrimeiraTag(this.getXmlAutorizacao(), "veicTracao");

        // The placa is searched only within the text the first lookup returned, not across the
        // whole XML.
        String placa = XmlUtil.getConteudoPrimeiraTag(tagVeicTracao, "placa");

        // trimToNull turns a missing or whitespace-only placa into null and strips surrounding
        // spaces from a real one.
        return StringUtils.trimToNull(placa);
    }

    @Transient
    public Mensagem getCodStatRetConsSitDfe() {
        // @Transient, so the situation query's status message is carried in memory only.
        return this.codStatRetConsSitDfe;
    }

    public void setCodStatRetConsSitDfe(Mensagem codStatRetConsSitDfe) {
        this.codStatRetConsSitDfe = codStatRetConsSitDfe;
    }
}
