/*
 * Persistent base entity for one electronic fiscal document (the factory builds an NF-e/NFC-e,
 * CT-e or MDF-e subtype) that keeps its key fields, its XML text and its links to batches. It
 * works in two modes chosen by xmlLinked: when linked, most getters read from a parsed
 * MensagemEletronicaXml returned by getMeXml, and setters write through to it and then drop the
 * cached XML string for the affected emission type through xmlModificado; when unlinked, getters
 * return the plain fields. The parsed object is built lazily from getXmlVigente, cached in
 * softmexml, and discarded whenever either XML string is set. The emission type selects which
 * string, normal or contingency, is current, and changing it rewrites the access key and check
 * digit when the version embeds the type. It also keeps a hyphen-joined marker string and
 * integration statuses that are defaulted before each insert or update.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.cte.entidade.ECTe;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.STATUS_NOOV;
import br.com.zenmeren.dfeholder.enums.StatusEcanhoto;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.enums.TIPO_INTERRUPCAO_PROCESSAMENTO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.IDestinatario;
import br.com.zenmeren.me.IInfoContingencia;
import br.com.zenmeren.me.IInfoNFeCTe;
import br.com.zenmeren.me.IMensagemEletronica;
import br.com.zenmeren.me.INFe;
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
import br.com.zenmeren.model.support.ChaveUnicaUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.utils.core.domain.base.TransferObject;

/**
 * <b>EMensagemEletronicaPojo</b>
 * <p/>
 * Classe POJO de ME.
 *
 */
@Entity
@Table(name = "eng_mensagem_eletronica")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class EMensagemEletronicaPojo extends TransferObject<Long> implements IMensagemEletronica  {
	private static final long serialVersionUID = -1036063873318632152L;
	private static final Logger LOG = Logger.getLogger(EMensagemEletronicaPojo.class);
	/**
	 * XML for normal emission. When linked, a null value acts as an empty cache that
	 * getXmlNormalString refills from the parsed object.
	 */
	private String xmlNormalString;
	/**
	 * XML for contingency emission; when null, getXmlContingenciaString derives it from the normal
	 * XML.
	 */
	private String xmlContingenciaString;
	/**
	 * Stored key for unlinked mode. getChaveAcesso hands out a new ChaveAcesso each time, so
	 * changes to the returned object only take effect when it is passed back through
	 * setChaveAcesso.
	 */
	private ChaveAcesso chaveAcesso;
	private List<String> listaChaveAcesso;
	private UCpfCnpj cnpjEmit;
	
	private UCpfCnpj cpfDest;
	private UCpfCnpj cnpjDest;
	private UCpfCnpj cpfTransp;
	private UCpfCnpj cnpjTransp;
	private TIPO_INTERRUPCAO_PROCESSAMENTO tpInterrupcaoProcessamento;

	@Deprecated private String chaveAcessoString;
	@Deprecated private String cnpjEmitString;
	@Deprecated private String cpfDestString;
	@Deprecated private String cnpjDestString;
	
	private Integer serie;
	private Integer numrDocumentoFiscal;
	private Date dataEmissao;
	private String digestValue;
	private String versao;
	private UF ufReceptora;
	private TIPO_AMBIENTE ambiente;
	
	protected ELoteMensagemEletronicaPojo loteMeVigente;
	protected List<? extends ELoteMensagemEletronicaPojo> listLoteMensagemEletronica;
	private String razaoSocialDest;
	private String razaoSocialEmit;
	private String municipio;
	/**
	 * Defaults to SEFAZ_NORMAL, so getXmlVigente and setXmlVigente use the normal XML slot until
	 * the type is changed.
	 */
	private TIPO_EMISSAO tipoEmissao = TIPO_EMISSAO.SEFAZ_NORMAL;
	/**
	 * Switches every dual getter between the parsed XML and the plain fields. It is volatile, so a
	 * change is visible to threads that read it outside the synchronized block in getMeXml.
	 */
	private volatile boolean xmlLinked = false;
	/**
	 * Primary cache of the parsed XML; it is transient, so it is not serialized and is rebuilt on
	 * demand.
	 */
	private transient MensagemEletronicaXml softmexml;
	/**
	 * Parsed XML supplied through setXmlObject; getMeXml falls back to it when softmexml is
	 * missing or invalid.
	 */
	private MensagemEletronicaXml mexml;
	private String tipoConteudoCustomizado;
	private String xmlConteudoCustomizado;
	private String versaoAplicativoProcessador;
	/**
	 * Hyphen-separated MARCACAO codes such as "RV-FS"; it is parsed and rebuilt by the marker
	 * methods below.
	 */
	private String marcacao;
	private Boolean selecionado;
	private String nomeArquivoEntrada;
	private String idOrigem;

	private String naturezaOperacao;
	private Integer formaPagamento;
	private Integer tipoOperacao;
	private Integer codigoMunicipioFG;
	private Integer codigoMunicipioDest;
	private Integer finalidade;
	private Double valorTotal;
	
	private String impressoraNome;
	private EAcionamentoContingencia acionamentoContingencia;
	private List<EAverbacao> averbacoes;
	@XStreamAlias("ufDestinatarioEnum")
	private UF ufDestinatario;
	private STATUS_NOOV noovStatus;
	private StatusEcanhoto ecanhotoStatus;
	private String timezoneDataHoraEmissao;
	@Transient private String dadosPix;

	@Override
	@Id 
	@GeneratedValue(strategy=GenerationType.AUTO,generator="seq_id_mensagem_eletronica")
	@SequenceGenerator(name="seq_id_mensagem_eletronica",allocationSize=1,sequenceName="seq_id_mensagem_eletronica")
	@Column(name="id_mensagem_eletronica")
	public Long getId() {
		return id;
	}

	public void setMarcacao(String marcacao) {
		this.marcacao = marcacao;
	}

	public EMensagemEletronicaPojo() {
	}

	/**
	 * NFE and NFCE both produce ENFe carrying the requested model. Any other value throws
	 * IllegalArgumentException, and a null model throws NullPointerException from the enum switch.
	 */
	public static EMensagemEletronicaPojo newMensagemEletronica(MODELO_ME modelo) {
		switch (modelo) {
			case NFE:
			case NFCE:
				return new ENFe(modelo);
			case CTE:
				return new ECTe();
			case MDFE:
				return new EMDFe();
			default:
				throw new IllegalArgumentException("Modelo nao reconhecido: "+modelo);
		}
	}
	
	@Override
	@Transient
	public TIPO_AMBIENTE getAmbiente() {
		// When linked, the value read from the XML is also copied into the field, so it is still
		// returned after unlinking.
		if(isXmlLinked()) {
			ambiente = getMeXml().getAmbiente();
		}
		return ambiente;
	}
	
	@Column(name="tipo_ambiente",nullable=false)
	public Integer getCodigoAmbiente() {
		TIPO_AMBIENTE amb = getAmbiente();
		return amb == null ? null : amb.getValue();
	}

	@Override
	@Transient
	public ChaveAcesso getChaveAcesso() {
		// In linked mode the key is copied from the XML's key, so the stored field is neither read
		// nor updated.
		if(isXmlLinked()) {
			final ChaveAcesso ch = getMeXml().getChaveAcesso();
			return ch != null ? new ChaveAcesso(ch.getNoMask(),ch.getVersao()) : null;
		}
		// In unlinked mode the stored key is stamped with the current version when it has none or
		// when getVersaoMe is non-null and differs. This mutates the field itself before a copy is
		// returned.
		if(chaveAcesso!=null&&(chaveAcesso.getVersao()==null||(getVersaoMe()!=null&&chaveAcesso.getVersao()!=getVersaoMe()))){
			chaveAcesso.setVersao(getVersaoMe());
		}
		return chaveAcesso != null ? new ChaveAcesso(chaveAcesso.getNoMask(),chaveAcesso.getVersao()) : null;
	}

	@Transient
	public UCpfCnpj getCnpjDest() {
		return isXmlLinked() && getMeXml() instanceof IDestinatario ? ((IDestinatario) getMeXml()).getCnpjDest() : cnpjDest;
	}

	@Override
	@Transient
	public UCpfCnpj getCnpjEmit() {
		return isXmlLinked() ? getMeXml().getCnpjEmit() : cnpjEmit;
	}

	@Transient
	public UCpfCnpj getCpfDest() {
		return isXmlLinked() && getMeXml() instanceof IDestinatario ? ((IDestinatario) getMeXml()).getCpfDest() : cpfDest;
	}

	@Column(name = "chave_acesso", nullable=false,length=44)
	public String getChaveAcessoString() {
		ChaveAcesso chave = getChaveAcesso();
		return chave != null ? chave.getNoMask() : null;
	}
	
	@Column(name = "chave_unica", length=33)
	public String getChaveUnica() {
		ChaveAcesso chave = getChaveAcesso();
		return chave != null ? ChaveUnicaUtil.getChaveUnica(chave,getAmbiente()) : null;
	}
	
	public void setChaveUnica(String chaveUnica) {
		// nao faz nada: o valor eh sempre derivado da chave de acesso
	}
	

	@Column(name = "cnpj_emit",length=14,nullable=false)
	public String getCnpjEmitString() {
		return getCnpjEmit() != null ? getCnpjEmit().getNoMask() : null;
	}

	@Column(name = "cpf_dest",length=11)
	public String getCpfDestString() {
		return getCpfDest() != null ? getCpfDest().getNoMask() : null;
	}

	@Column(name = "cnpj_dest",length=14)
	public String getCnpjDestString() {
		return getCnpjDest() != null ? getCnpjDest().getNoMask() : null;
	}
	
	@Transient
	public String getIDDestinatario(){
		if( getCpfDest() != null ){
			return getCpfDest().getNoMask();
		}else if( getCnpjDest() != null ){
			return getCnpjDest().getNoMask();
		}
		return null;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="data_emissao", nullable=false)
	@Override
	public Date getDataEmissao() {
		return isXmlLinked() ? getMeXml().getDataEmissao() : dataEmissao;
	}

	@Override
	@Column(name="digest_value",length=512)
	public String getDigestValue() {
		if(isXmlLinked()) {
			digestValue = getMeXml().getDigestValue();
		}
		return digestValue;
	}

	@Override
	@Transient
	public MensagemEletronicaXml getMeXml() {
		return getMeXml(versao);
	}
	
	/**
	 * Resolution order: a valid softmexml, then a valid mexml, then a fresh parse of getXmlVigente
	 * under the object lock with a second check. pVersao is used only for that parse; any cached
	 * object is returned whatever version is asked for.
	 */
	@Transient
	public MensagemEletronicaXml getMeXml(String pVersao){
		MensagemEletronicaXml tmp;
		// The assignment inside the condition copies the field into tmp, so the reference returned
		// is the one that was checked.
		if(softmexml==null||(tmp=softmexml)==null||!softmexml.isValid()) {
			if(mexml!=null&&mexml.isValid()) {
				tmp=mexml;
			} else {
				synchronized (this) {
					if(softmexml==null||(tmp=softmexml)==null||!softmexml.isValid()) {
						if(mexml!=null&&mexml.isValid()) {
							tmp=mexml;
						} else {
							// Linking is switched off during the parse because getXmlVigente calls
							// getTipoEmissao and getXmlNormalString, which in linked mode would
							// call getMeXml again and recurse. Unlinked, they read the plain
							// fields.
							boolean xmlLinkedAnterior = isXmlLinked(); 
							setXmlLinked(false);
							try {
								tmp = newMeXml(pVersao,getXmlVigente());
								// The parsed result is cached only in softmexml; mexml is left
								// untouched.
								softmexml=tmp;
							} catch (XbeanParseException e) {
								throw new RuntimeException(e);
							}
							setXmlLinked(xmlLinkedAnterior);
						}
					}
				}
			}
		} 
		return tmp;
	}

	@Override
	@Column(nullable=false)
	public String getMunicipio() {
		return isXmlLinked()?getMeXml().getMunicipio():municipio;
	}

	@Column(name = "numero_doc_fiscal",nullable=false)
	@Override
	public Integer getNumrDocumentoFiscal() {
		// Same dual read as the other getters: the XML's number when linked, otherwise the field,
		// which is what gets persisted.
		return isXmlLinked() ? getMeXml().getNumrDocumentoFiscal() : numrDocumentoFiscal;
	}

	@Column(name="razao_social_destino")
	public String getRazaoSocialDest() {
		return isXmlLinked() && getMeXml() instanceof IDestinatario? ((IDestinatario) getMeXml()).getRazaoSocialDest() : razaoSocialDest;
	}

	@Column(name="razao_social_emitente",nullable=false)
	@Override
	public String getRazaoSocialEmit() {
		return isXmlLinked() ?  getMeXml().getRazaoSocialEmit() : razaoSocialEmit;
	}

	@Override
	@Column(nullable=false)
	public Integer getSerie(){		
		if(isXmlLinked()){
			// When linked, the field is refreshed from the XML as well as returned.
			serie=getMeXml().getSerie();
		}
		return serie;
	}
	
	@Override
	@Transient
	public TIPO_EMISSAO getTipoEmissao() {
		if(isXmlLinked()) {
			// When linked, the field is refreshed from the XML, so the field keeps the last linked
			// type for getXmlVigente after unlinking.
			tipoEmissao=getMeXml().getTipoEmissao();
		}
		return tipoEmissao;
	}
	
	@Column(name="tipo_emissao",nullable=false)
	public Integer getCodigoTipoEmissao() {
		TIPO_EMISSAO tp = getTipoEmissao();
		return tp == null ? null : tp.getValue();
	}

	@Override
	@Transient
	public UF getUfReceptora() {
		return isXmlLinked()?getMeXml().getUfReceptora():ufReceptora;
	}

	@Column(name="uf_receptora",nullable=false)
	public String getUfReceptoraSigla() {
		UF uf = getUfReceptora();
		return uf == null ? null : uf.getSigla();
	}

	@Override
	@Column(name="versao",nullable=false,length=6)
	public String getVersao() {
		// In linked mode the version comes from the XML, which can differ from the stored field
		// used by getMeXml().
		return isXmlLinked() ? getMeXml().getVersao() : versao;
	}

	@Column(name="tipo_custom")
	public String getTipoConteudoCustomizado() {
		return tipoConteudoCustomizado;
	}

	@Override
	public void setChaveAcesso(ChaveAcesso chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
		if(isXmlLinked()) {
			MensagemEletronicaXml meXml=getMeXml();
			meXml.setChaveAcesso(chaveAcesso);
			xmlModificado(chaveAcesso.getTipoEmissao());
		}
	}

	@Override
	@Transient
	public String getXmlVigente() {
		// A null type gives null. SEFAZ_NORMAL selects the normal XML, the listed contingency
		// types select the contingency XML, and any other type throws NotImplementedException.
		TIPO_EMISSAO tp = getTipoEmissao();
		if(tp==null) {
			return null;
		}
		switch (tp) {
		case SEFAZ_NORMAL:
			return getXmlNormalString();
		case FS:
		case SEFAZ_ESPECIAL_NFF:
		case EPC:
		case FSDA:
		case SVC_AN:
		case SVC_RS:
		case SVC_SP:
		case OFF_NFCE:
		case OFF_NF3E:
			return getXmlContingenciaString();
		default:
			throw new NotImplementedException("Nao implementado para tipo emissao: "+tp);
		}
	}

	@Transient
	public Integer getTamanho() {
		String xml=this.getXmlVigente();
		if(xml!=null)
			return xml.getBytes().length;
		return null;
	}
	
	@Transient
	public Boolean getSelecionado() {
		return selecionado;
	}

	public void setSelecionado(Boolean selecionado) {
		this.selecionado = selecionado;
	}

	public void ligarAoXml(boolean ligar) {
		// Public switch for linked mode. It only flips the flag; caches are kept.
		setXmlLinked(ligar);
	}

	public MensagemEletronicaXml newMeXml(String xml) throws XbeanParseException {
		// Reads the version from the XML text itself and then delegates to the subclass parser.
		return newMeXml(XmlBeanUtil.lerVersaoXmlQualquer(xml), xml);
	}

	public abstract MensagemEletronicaXml newMeXml(String versao, String xml) throws XbeanParseException;
	public abstract MensagemEletronicaXml newMeXml(XmlObject xml);

	@Override
	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		this.ambiente = ambiente;
		if(isXmlLinked()) {
			MensagemEletronicaXml meXml=getMeXml();
			meXml.setAmbiente(ambiente);
			xmlModificado(getTipoEmissao());
		} 
	}

	public void setCodigoAmbiente(Integer cod) {
		// A null code clears the environment; other codes are resolved through
		// TIPO_AMBIENTE.fromValue and go through setAmbiente.
		if (cod == null) {
			setAmbiente(null);
		} else {
			setAmbiente(TIPO_AMBIENTE.fromValue(cod));
		}
	}
	

	/**
	 * A non-null CNPJ clears the CPF field; null leaves the CPF as it is. Unlike setAmbiente, this
	 * does not write to the XML, so in linked mode the getters keep returning the XML's value.
	 */
	public void setCnpjDest(UCpfCnpj cnpjDest) {
		this.cnpjDest = cnpjDest;
		if( cnpjDest != null ){
			this.cpfDest = null;
		}
	}

	@Override
	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		this.cnpjEmit = cnpjEmit;
	}

	/**
	 * Mirror of setCnpjDest: a non-null CPF clears the CNPJ field.
	 */
	public void setCpfDest(UCpfCnpj cpfDest) {
		this.cpfDest = cpfDest;
		if(cpfDest!=null){
			this.cnpjDest = null;
		}
	}

	@Override
	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao=dataEmissao;
		if(isXmlLinked()) {
			MensagemEletronicaXml meXml=getMeXml();
			meXml.setDataEmissao(dataEmissao);
			xmlModificado(getTipoEmissao());
		}
	}

	@Override
	public void setDigestValue(String digestValue) {
		this.digestValue = digestValue;
	}

	public void setListLoteMensagemEletronica(List<ELoteMensagemEletronicaPojo> listLoteMensagemEletronica) {
		this.listLoteMensagemEletronica = listLoteMensagemEletronica;
	}

	public void setLoteMeVigente(ELoteMensagemEletronicaPojo lmeVigente) {
		this.loteMeVigente = lmeVigente;
	}

	@Override
	public void setMunicipio(String municipio) {
		this.municipio = municipio;
	}

	@Override
	public void setNumrDocumentoFiscal(Integer numrDocumentoFiscal) {
		this.numrDocumentoFiscal=numrDocumentoFiscal;
		if(isXmlLinked()) {
			MensagemEletronicaXml meXml=getMeXml();
			meXml.setNumrDocumentoFiscal(numrDocumentoFiscal);
			xmlModificado(getTipoEmissao());
		}
	}

	public void setRazaoSocialDest(String razaoSocialDest) {
		this.razaoSocialDest = razaoSocialDest;
	}

	@Override
	public void setRazaoSocialEmit(String razaoSocialEmit) {
		this.razaoSocialEmit = razaoSocialEmit;
	}

	@Override
	public void setSerie(Integer serie) {
		this.serie=serie;
		if(isXmlLinked()) {
			MensagemEletronicaXml meXml=getMeXml();
			meXml.setSerie(serie);
			xmlModificado(getTipoEmissao());
		}
	}

	@Override
	public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
		setTipoEmissao(tipoEmissao, null, null);
	}
	
	
	/**
	 * Recalcula o DV
	 */
	public void setTipoEmissao(TIPO_EMISSAO tipoEmissao, String justificativa, Date dataInicio) {
		if(tipoEmissao!=this.tipoEmissao) {
			
			MensagemEletronicaXml meXml=null;
			if(isXmlLinked()) {
				meXml = getMeXml();
			}
			
			this.tipoEmissao = tipoEmissao;
		    VERSAO_ME versaome = getVersaoMe();

			if (versaome != null) {
				// For versions whose key embeds the emission type, the key gets the new type and a
				// recalculated check digit. setChaveAcesso then pushes it into the XML when
				// linked.
				if (versaome.isChaveAcessoComTipoEmissao()) {
					ChaveAcesso chave = getChaveAcesso();
					chave.setTipoEmissao(tipoEmissao);
				chave.recalculaDigitoVerificador();
					setChaveAcesso(chave);
				}
				final boolean exigeJustificativaContingencia = versaome.isExigeJustificativaContingencia(tipoEmissao);
				final boolean isNotNormal = tipoEmissao != TIPO_EMISSAO.SEFAZ_NORMAL;
				final boolean hasJustificativa = StringUtils.isNotBlank(justificativa);
				// Justification and entry time are written only when linked, the version requires
				// them for this type, the type is not normal, the justification is not blank, the
				// date is non-null and this instance implements IInfoContingencia. Switching back
				// to normal on an INFe clears both.
				if (isXmlLinked() && exigeJustificativaContingencia && isNotNormal && hasJustificativa && dataInicio!=null && this instanceof IInfoContingencia) {
					((IInfoContingencia) this).setJustificativa(justificativa);
					((IInfoContingencia) this).setDataHoraEntradaContingencia(dataInicio);
				} else if (isXmlLinked() && tipoEmissao == TIPO_EMISSAO.SEFAZ_NORMAL && this instanceof INFe) {
					((INFe) this).setJustificativa(null);
					((INFe) this).setDataHoraEntradaContingencia(null);
				}
			}
			
			if(isXmlLinked()) {
				// meXml captured at the start is null here only if linking was switched on during
				// this call.
				if(meXml==null) {
					throw new RuntimeException("Erro inesperado");
				}
				// Drops the cached string for the new type and then records the new type in the
				// XML.
				xmlModificado(tipoEmissao);
				meXml.setTipoEmissao(tipoEmissao);
			} 
		}
	}

	public void setCodigoTipoEmissao(Integer cod) {
		if (cod == null) {
			setTipoEmissao(null);
		} else {
			// Decoding the code needs the model from the access key. The key must therefore be set
			// first, because a null key makes getChaveAcesso().getModelo() throw.
			setTipoEmissao(TIPO_EMISSAO.fromValue(cod,getChaveAcesso().getModelo()));
		}
	}

	@Override
	public void setUfReceptora(UF ufReceptora) {
		this.ufReceptora = ufReceptora;
	}

	public void setUfReceptoraSigla(String uf) {
		// Blank or null abbreviations clear the UF; anything else goes through UF.fromSigla.
		if (StringUtils.isBlank(uf)) {
			setUfReceptora(null);
		} else {
			setUfReceptora(UF.fromSigla(uf));
		}
	}

	@Override
	public void setVersao(String versao) {
		this.versao=versao;
	}

	public void setXmlObject(XmlObject xml) {
		// Wraps the parsed object and caches the same instance in both slots. Null clears both.
		this.mexml = xml != null ? newMeXml(xml): null;
		this.softmexml = xml != null?mexml:null;
	}

	/**
	 * Lanca excecao se o tipo de emissao nao for suportado.
	 * @param xmlVigente
	 */
	@Override
	public void setXmlVigente(String xmlVigente) {
		// Stores the text in the slot chosen by the current type. Only SEFAZ_NORMAL and the seven
		// listed contingency types are accepted; others throw NotImplementedException, and a null
		// type throws NullPointerException from the switch. Either setter also drops the parsed
		// caches.
		TIPO_EMISSAO tp = getTipoEmissao();
		switch (tp) {
		case SEFAZ_NORMAL:
			setXmlNormalString(xmlVigente);
			break;
		case FS:
		case EPC:
		case FSDA:
		case SVC_AN:
		case SVC_RS:
		case SVC_SP:
		case OFF_NFCE: 
			setXmlContingenciaString(xmlVigente);
			break;
		default:
			throw new NotImplementedException("Nao implementado para tpEmis: "+tp);
		}
	}

	/**
	 * Only acts when linked. It nulls both strings, so the next read regenerates them from the
	 * parsed XML.
	 */
	protected void xmlModificado() {
		if(isXmlLinked()) {
			xmlNormalString = null;
			xmlContingenciaString = null;
		}
	}

	/**
	 * Nulls only the string for the given type; null is treated as SEFAZ_NORMAL. Unlinked, the
	 * strings are the only copy, so they are kept.
	 */
	protected void xmlModificado(TIPO_EMISSAO tipoEmissao) {
		if(isXmlLinked()) {
			if(tipoEmissao==TIPO_EMISSAO.SEFAZ_NORMAL||tipoEmissao==null) {
				xmlNormalString = null;
			} else {
				xmlContingenciaString = null;
			}
		} 
	}

	public void setChaveAcessoString(String chaveAcessoString) {
		// Blank input clears the key. The key's version comes from getVersaoMe, so the version and
		// model should already be known.
		setChaveAcesso(StringUtils.isNotBlank(chaveAcessoString)?new ChaveAcesso(chaveAcessoString,getVersaoMe()):null);
	}
	
	public void setCnpjEmitString(String cnpjEmitString) {
		// Blank input gives null; the CPF and CNPJ string setters below follow the same pattern,
		// including the mutual clearing of setCpfDest and setCnpjDest.
		this.setCnpjEmit(StringUtils.isNotBlank(cnpjEmitString)?new UCpfCnpj(cnpjEmitString):null);
	}
	
	public void setCpfDestString(String cpfDestString) {
		this.setCpfDest(StringUtils.isNotBlank(cpfDestString)?new UCpfCnpj(cpfDestString):null);
	}

	public void setCnpjDestString(String cnpjDestString) {
		this.setCnpjDest(StringUtils.isNotBlank(cnpjDestString)?new UCpfCnpj(cnpjDestString):null);
	}

	@Transient
	public abstract List<? extends ELoteMensagemEletronicaPojo> getListLoteMensagemEletronica();

	@Transient
	public abstract ELoteMensagemEletronicaPojo getLoteMeVigente();

	@Override
	@Transient
	public MODELO_ME getModelo() {
		// Derived from the subclass's model code, so it is never stored separately here.
		return MODELO_ME.fromString(getCodModelo());
	}

	public abstract void setModelo(MODELO_ME modelo);
	
	public XmlObject montarProc() {
		// Delegates to the parsed XML and may trigger a parse through getMeXml.
		return getMeXml().montarProc();
	}
	
	public String montarProcString() {
		return getMeXml().montarProcString();
	}
	
	public void setTipoConteudoCustomizado(String tipoConteudoCustomizado) {
		this.tipoConteudoCustomizado = tipoConteudoCustomizado;
	}

	@Override
	@Transient
	public String getVersaoAplicativoProcessador() {
		// Linked reads come from the XML. The setter below writes through and drops the current
		// type's cached string.
		return isXmlLinked() ? getMeXml().getVersaoAplicativoProcessador() : versaoAplicativoProcessador;
	}

	@Override
	public void setVersaoAplicativoProcessador(String verProc) {
		this.versaoAplicativoProcessador = verProc;
		if(isXmlLinked()) {
			MensagemEletronicaXml meXml=getMeXml();
			meXml.setVersaoAplicativoProcessador(verProc);
			xmlModificado(getTipoEmissao());
		}
	}
	
	@Transient
	public String getEnderecoDestUmaLinha() {
		// getMeXml runs before the linked check, so a parse can happen even when the call then
		// throws. Documents without a recipient return an empty string, and getTelefoneDest
		// behaves the same way.
		if (getMeXml() instanceof IDestinatario) {
			if(!isXmlLinked()) {
				throw new IllegalStateException("deveria estar xmllinked para chamar este metodo");
			}
			return ((IDestinatario)getMeXml()).getEnderecoDestUmaLinha();
		}
		return "";
	}

	@Transient
	public String getTelefoneDest() {
		if (getMeXml() instanceof IDestinatario) {
			if(!isXmlLinked()) {
				throw new IllegalStateException("deveria estar xmllinked para chamar este metodo");
			}
			return ((IDestinatario)getMeXml()).getTelefoneDest();
		} 
		return "";
	}

	@Transient
	public boolean isXmlLinked() {
		return xmlLinked;
	}
	
	@Column(name="MARCACAO")
	public String getMarcacao() {
		return marcacao;
	}
	
	/**
	 * Adding any contingency marker first removes all contingency markers and IMPRESSAO_PAINEL.
	 * Duplicates and null are ignored. Example: "RV-FS" plus CONTINGENCIA_SVC becomes "RV" and
	 * then "RV-SVC".
	 */
	public void addMarcacao(MARCACAO pMarcacao) {
		if(pMarcacao != null && isMarcacaoContingencia(pMarcacao)) {
			removerMarcacoesContingencia();
		}
		if(pMarcacao != null && !hasMarcacao(pMarcacao)) {
			String m = getMarcacao();
			if(StringUtils.isBlank(m)) {
				m = pMarcacao.getCodigo();
			} else {
				m += "-"+pMarcacao.getCodigo();
			}
			setMarcacao(m);
		}
	}
	
	/**
	 * Besides the six contingency markers, this also drops IMPRESSAO_PAINEL.
	 */
	public void removerMarcacoesContingencia() {
		removeMarcacao(MARCACAO.CONTINGENCIA_FS);
		removeMarcacao(MARCACAO.CONTINGENCIA_FSDA);
		removeMarcacao(MARCACAO.CONTINGENCIA_DPEC);
		removeMarcacao(MARCACAO.CONTINGENCIA_EPEC);
		removeMarcacao(MARCACAO.CONTINGENCIA_SVC);
		removeMarcacao(MARCACAO.CONTINGENCIA_OFF);
		removeMarcacao(MARCACAO.IMPRESSAO_PAINEL);
	}
	
	@Transient
	public static MARCACAO[] getMarcacoesContingencia() {
		// Returns a new array on each call, so callers cannot change the list seen by
		// isMarcacaoContingencia.
		return new MARCACAO[] {MARCACAO.CONTINGENCIA_FS,MARCACAO.CONTINGENCIA_FSDA,MARCACAO.CONTINGENCIA_DPEC,MARCACAO.CONTINGENCIA_EPEC,MARCACAO.CONTINGENCIA_OFF,MARCACAO.CONTINGENCIA_SVC};
	}
	
	@Transient
	public static boolean isMarcacaoContingencia(MARCACAO marcacao) {
		final MARCACAO[] marcacoes = getMarcacoesContingencia();
		for (MARCACAO m : marcacoes) {
			if(m==marcacao) {
				return true;
			}
		}
		return false;
	}
	
	public void removerMarcacoes() {
		setMarcacao(null);
	}

	/**
	 * True when the parsed marker list contains the value; a blank marker string gives false.
	 */
	public boolean hasMarcacao(MARCACAO marcacao) {
		final List<MARCACAO> list = getMarcacoes();
		if (list.isEmpty()) {
			return false;
		} else {
			return list.contains(marcacao);
		}
	}

	@Transient
	private List<MARCACAO> getMarcacoes() {
		List<MARCACAO> list = new ArrayList<MARCACAO>();
		String m = getMarcacao();
		if (StringUtils.isBlank(m)) {
			return list;
		}
		String[] split = m.split("-");
		for (String str : split) {
			list.add(MARCACAO.fromCodigo(str));
		}
		return list;
	}

	/**
	 * Rebuilds the string from the remaining codes in their original order and drops every
	 * occurrence of the marker. Example: "RV-FS-NI" minus CONTINGENCIA_FS gives "RV-NI". Removing
	 * the only code leaves "" and not null.
	 */
	public void removeMarcacao(MARCACAO marcacao) {
		String m = getMarcacao();
		if (StringUtils.isBlank(m)) {
			return;
		}
		String[] split = m.split("-");
		StringBuilder sb = new StringBuilder(m.length());
		boolean jateve = false;
		for (String str : split) {
			if(MARCACAO.fromCodigo(str) != marcacao) {
				if(jateve) {
					sb.append("-");
				}
				sb.append(str);
				jateve = true;
			}
		}
		setMarcacao(sb.toString());
	}
	
	@Transient
	public TIPO_EMISSAO getTipoEmissaoMarcacao() {
		if (hasMarcacao(MARCACAO.CONTINGENCIA_OFF)) {
			return TIPO_EMISSAO.OFF_NFCE;
		} else if (hasMarcacao(MARCACAO.CONTINGENCIA_FS)) {
			return TIPO_EMISSAO.FS;
		} else if (hasMarcacao(MARCACAO.CONTINGENCIA_FSDA)) {
			return TIPO_EMISSAO.FSDA;
		} else if (hasMarcacao(MARCACAO.CONTINGENCIA_DPEC)||hasMarcacao(MARCACAO.CONTINGENCIA_EPEC)) {
			return TIPO_EMISSAO.EPC;
		} else if (hasMarcacao(MARCACAO.CONTINGENCIA_SVC)) {
			return TIPO_EMISSAO.getTipoEmissaoSVCModelo(getUfReceptora(), getModelo());
		} else {
			return TIPO_EMISSAO.SEFAZ_NORMAL;
		}
	}
	
	@Override
	@Transient
	public String getInscricaoEstadualEmit() {
		// Only the parsed XML carries this value, so unlinked calls throw IllegalStateException;
		// getObsCont, getObsContList and getEmailDest follow the same rule.
		if(!isXmlLinked()) {
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		}
		return getMeXml().getInscricaoEstadualEmit();
	}
	
	@Column(name="nome_arquivo_entrada")
	public String getNomeArquivoEntrada() {
		return nomeArquivoEntrada;
	}
	
	public void setNomeArquivoEntrada(String nomeArquivoEntrada) {
		this.nomeArquivoEntrada = nomeArquivoEntrada;
	}
	
	@Transient
	public String getObsCont(final String xCampo) {
		if(!isXmlLinked()) {
			throw new IllegalStateException("Metodo s\u00f3 dispon\u00edvel com xmllink.");
		}
		return getMeXml().getObsCont(xCampo);
	}
	
	@Transient
	public List<Map<String, String>> getObsContList() {
		if(!isXmlLinked()) {
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		}
		return getMeXml().getObsContList();
	}

	/**
	 * Libera elementos e diminui uso de memoria.
	 */
	public void destroy() {
		// Drops only the parsed caches; the XML strings stay, so getMeXml can parse them again
		// later.
		clearMeXml();
	}
	
	@Override
	@Transient
	public String getXmlNormalString() {
		final String xmlNormalString;
		// In linked mode a null field is refilled from the parsed XML and kept; in unlinked mode
		// the field is returned as is.
		if(isXmlLinked()) {
			if(this.xmlNormalString==null) {
				this.xmlNormalString=xmlNormalString=getMeXml().getXmlNormalString(); 
			} else {
				xmlNormalString=this.xmlNormalString;
			}
		} else {
			xmlNormalString=this.xmlNormalString;
		}
		return xmlNormalString;
	}
	
	
	@Override
	@Transient
	public String getXmlContingenciaString() {
		
		final TIPO_EMISSAO tpEmis = getTipoEmissao();
		if (tpEmis != null) {
			// With a known type that is neither a prior-print contingency nor SVC, there is no
			// contingency XML and null is returned. A null type skips this check.
			if (!(tpEmis.isContingenciaImpressaoPrevia() || tpEmis.isContingenciaSvc())) {
				return null;
			}
		}
		

		// Derives the contingency XML from the normal XML. getXmlNormalString fills the field in
		// linked mode, so the parse below can read the field directly. An existing softmexml is
		// reused without checking isValid.
		if (xmlContingenciaString == null && getXmlNormalString() != null) {
			MensagemEletronicaXml tmp;
			if (softmexml == null || (tmp = softmexml) == null) {
				synchronized (this) {
					if (softmexml == null || (tmp = softmexml) == null) {
						try {
							tmp = newMeXml(getVersao(), xmlNormalString);
							softmexml = tmp;
						} catch (XbeanParseException e) {
							throw new RuntimeException(e);
						}

					}
				}
			}
			// The derived text is kept in the field, so later calls return it without parsing.
			xmlContingenciaString= tmp.getXmlContingenciaString();
		} 
		return xmlContingenciaString;
	}

	@Transient
	public String getXmlConteudoCustomizado() {
		return xmlConteudoCustomizado;
	}

	@Override
	public synchronized void setXmlContingenciaString(String xmlContingenciaString) {
		this.xmlContingenciaString=xmlContingenciaString;
		clearMeXml();
	}

	@Override
	public synchronized void setXmlNormalString(String xmlNormalString) {
		this.xmlNormalString=xmlNormalString;
		clearMeXml();
	}
	
	
	public void setXmlConteudoCustomizado(String xmlBoleto) {
		this.xmlConteudoCustomizado = xmlBoleto;
	}
	

	private void clearMeXml() {
		// Both parsed caches are released; the next getMeXml call parses the XML strings again.
		if(softmexml!=null) {
			softmexml=null;
		}
		mexml = null;
	}

	
	/*
	 * Metodos de persistencia
	 */
	@Lob
	@Column(name="xml_normal")	
	public String getXmlNormalStringPersistent() {
		return getXmlNormalString();
	}

	@Lob
	@Column(name="xml_contingencia")	
	public String getXmlContingenciaStringPersistent() {
		return getXmlContingenciaString();
	}

	@Column(name="xml_boleto",length=5000)
	public String getXmlConteudoCustomizadoPersistent() {
		return getXmlConteudoCustomizado();
	}

	public void setXmlConteudoCustomizadoPersistent(String xmlBoleto) {
		setXmlConteudoCustomizado(xmlBoleto);
	}
	
	public synchronized void setXmlContingenciaStringPersistent(String xmlContingenciaString) {
		setXmlContingenciaString(xmlContingenciaString);
	}

	public synchronized void setXmlNormalStringPersistent(String xmlNormalString) {
		setXmlNormalString(xmlNormalString);
	}

	@Transient
	public byte[] getXmlNormalZip() {
		// Compressed through Arquivo.zip with Deflater.BEST_COMPRESSION and the entry name
		// arquivo.xml; a null string gives null, as in the other zip getters.
		return getCampoCompactadoByte(getXmlNormalString());
	}
	
	@Transient
	public byte[] getXmlContingenciaZip() {
		return getCampoCompactadoByte(getXmlContingenciaString());
	}

	@Transient
	public byte[] getXmlConteudoCustomizadoZip() {
		return getCampoCompactadoByte(getXmlConteudoCustomizado());
	}

	private byte[] getCampoCompactadoByte(String campoStringGet) {
		return campoStringGet != null ? Arquivo.zip(campoStringGet,Deflater.BEST_COMPRESSION,"arquivo.xml") : null;
	}
	
	/**
	 * Decompresses and then goes through the string setter; the normal and contingency variants
	 * also drop the parsed caches.
	 */
	public void setXmlConteudoCustomizadoZip(byte[] xmlConteudoCustomizadoZip) {
		setXmlConteudoCustomizado(getCampoCompactadoString(xmlConteudoCustomizadoZip));
	}
	
	public void setXmlNormalZip(byte[] xmlNormalZip) {
		setXmlNormalString(getCampoCompactadoString(xmlNormalZip));
	}
	
	public void setXmlContingenciaZip(byte[] xmlContingenciaZip) {
		setXmlContingenciaString(getCampoCompactadoString(xmlContingenciaZip));
	}
	
	
	private String getCampoCompactadoString(byte[] campoByte) {
		return campoByte != null ? Arquivo.unzipString(campoByte) : null;
	}

	@Transient
	public UF getUfDestinatario() {
		try {
			// Any exception while reading the UF from the XML, including a parse failure in
			// getMeXml, is logged as a warning and turned into null.
			return isXmlLinked() && getMeXml() instanceof IDestinatario ? ((IDestinatario) getMeXml()).getUfDestinatario() : this.ufDestinatario;
		} catch (Exception e) {
			// falha ao obter a UF do xml: registra e retorna null
			LOG.warn(e.getMessage(),e);
			return null;
		}
	}
	
	public void setUfDestinatario(UF ufDestino) {
		this.ufDestinatario = ufDestino;
	}
	
	@Column(name = "uf_destino", nullable = true)
	public String getUfDestinatarioSigla() {
		UF uf = getUfDestinatario();
		return uf == null ? null : uf.getSigla();
	}

	public void setUfDestinatarioSigla(String uf) {
		if (StringUtils.isBlank(uf)) {
			setUfDestinatario(null);
		} else {
			setUfDestinatario(UF.fromSigla(uf));
		}
	}
	
	@Column(name="forma_pagamento")
	public Integer getFormaPagamento() {
		// Reads from the XML only when linked and the parsed object implements IInfoNFeCTe;
		// otherwise the field is returned. The getters for operation type, municipality, purpose
		// and nature below work the same way.
		return isXmlLinked()&&getMeXml() instanceof IInfoNFeCTe?((IInfoNFeCTe)getMeXml()).getFormaPagamento():formaPagamento;
	}
	
	public void setFormaPagamento(Integer formaPagamento) {
		this.formaPagamento = formaPagamento;
	}
	
	@Column(name="tipo_operacao")
	public Integer getTipoOperacao() {
		return isXmlLinked()&&getMeXml() instanceof IInfoNFeCTe?((IInfoNFeCTe)getMeXml()).getTipoOperacao():tipoOperacao;
	}

	public void setTipoOperacao(Integer tipoOperacao) {
		this.tipoOperacao = tipoOperacao;
	}
	
	@Column(name="codigo_municipio_fg")
	public Integer getCodigoMunicipioFG() {
		return isXmlLinked()&&getMeXml() instanceof IInfoNFeCTe?((IInfoNFeCTe)getMeXml()).getCodigoMunicipioFG():codigoMunicipioFG;
	}

	public void setCodigoMunicipioFG(Integer codigoMunicipioFG) {
		this.codigoMunicipioFG = codigoMunicipioFG;
	}
	
	@Column(name="codigo_municipio_dest")
	public Integer getCodigoMunicipioDest() {
		return isXmlLinked()&&getMeXml() instanceof IDestinatario?((IDestinatario)getMeXml()).getCodigoMunicipioDest():codigoMunicipioDest;
	}

	public void setCodigoMunicipioDest(Integer codigoMunicipioDest) {
		this.codigoMunicipioDest = codigoMunicipioDest;
	}
	
	@Column(name="finalidade")
	public Integer getFinalidade() {
		return isXmlLinked()&&getMeXml() instanceof IInfoNFeCTe?((IInfoNFeCTe)getMeXml()).getFinalidade():finalidade;
	}

	public void setFinalidade(Integer finalidade) {
		this.finalidade = finalidade;
	}
	
	@Override
	@Column(name="valor_total")
	public Double getValorTotal() {
		// Linked reads come from the XML; the setter below updates only the field.
		return isXmlLinked()?getMeXml().getValorTotal():valorTotal;
	} 

	@Override
	public void setValorTotal(Double valorTotal) {
		this.valorTotal = valorTotal;
	}
	
	@Column(name="natureza_operacao")
	public String getNaturezaOperacao() {
		return isXmlLinked()&&getMeXml() instanceof IInfoNFeCTe?((IInfoNFeCTe)getMeXml()).getNaturezaOperacao():naturezaOperacao;
	}

	public void setNaturezaOperacao(String naturezaOperacao) {
		this.naturezaOperacao = naturezaOperacao;
	}
	

	@Transient
	public VERSAO_ME getVersaoMe(){
		// Resolved from the version string and the model for the ENVIO operation. In linked mode
		// both inputs come from the XML.
		return VERSAO_ME.from(getVersao(), getModelo(), OPERACAO.ENVIO);
	}
	
	/**
	 * REMOVE cascade: deleting this message also deletes the referenced contingency activation.
	 */
	@ManyToOne(cascade=CascadeType.REMOVE)
	@JoinColumn(name = "acionamento_contingencia_id")
	public EAcionamentoContingencia getAcionamentoContingencia() {
		return acionamentoContingencia;
	}

	public void setAcionamentoContingencia(EAcionamentoContingencia acionamentoContingencia) {
		this.acionamentoContingencia = acionamentoContingencia;
	}
	
	@Column(name="impressora_nome")
	public String getImpressoraNome() {
		return impressoraNome;
	}

	public void setImpressoraNome(String impressoraNome) {
		this.impressoraNome = impressoraNome;
	}

	/**
	 * Se a chave de acesso diverge do tipo de emissao ou do digito verificador
	 * @return
	 */
	public boolean precisaRefazerChaveAcesso() {
		if(getVersaoMe().isChaveAcessoComTipoEmissao()) {
			ChaveAcesso chave = getChaveAcesso();
			TIPO_EMISSAO tpEmis = chave.getTipoEmissao();
			if(tpEmis!=getTipoEmissao()) {
				return true;
			}
			String dv = chave.getDv();
			if(!dv.equals(chave.calculaDigitoVerificador())) {
				return  true;
			}
		}
		return false;
	}
	
	/**
	 * Refaz a chave de acesso se necessario.
	 * @return Se refez a chave retorna true;
	 */
	public boolean refazerChaveAcesso() {
		// Rebuilds the key with the current type and digit, writes it back and drops the cached
		// XML for that type. The result is true only when a rebuild happened.
		if(precisaRefazerChaveAcesso()) {
			ChaveAcesso chave = getChaveAcesso();
			chave.setTipoEmissao(getTipoEmissao());
			chave.recalculaDigitoVerificador();
			setChaveAcesso(chave);
			xmlModificado(getTipoEmissao());
			return true;
		}
		return false;
	}	
	
	public boolean podeAlterarTipoEmissao() {
		// Return code 5006 or a rejected status always allows the change; otherwise both the
		// message status and the batch status must allow it.
		if (Integer.valueOf(5006).equals(getLoteMeVigente().getCodigoRetornoProcessamentoSefaz())) {
			return true;
		}
		if(getLoteMeVigente().getStatus()!=null && getLoteMeVigente().getStatus().isStatusRejeitada()) {
			return true;
		}
		boolean statusMEeStatusLotePermitem = getLoteMeVigente().getStatus().isStatusPermiteAlteracaoTpEmis() && getLoteMeVigente().getLote().getStatusLote().isStatusPermiteAlteracaoTpEmis();
		return statusMEeStatusLotePermitem;
	}
	
	/**
	 * Merges a resubmitted message into this persisted one. The emission type is switched before
	 * setXmlVigente so the new XML lands in the slot of the new type. DPEC data is copied from the
	 * previous current link into lme before that link is replaced. Markers are merged, the link
	 * mode and key are taken from the new message, and the emission date changes only for a
	 * rejected status.
	 */
	public void substituir(EMensagemEletronicaPojo emenova, ELoteMensagemEletronicaPojo lme) {
		if(!emenova.getChaveAcesso().getParcial().equals(getChaveAcesso().getParcial())) {
			LOG.warn("Foi reenviada nfe previamente enviada com mes diferente do primeiro envio. Sera utilizada a nova chave. Chave anterior: "+getChaveAcessoString()+" - Nova chave: "+emenova.getChaveAcessoString());	
			// The new key is taken when its partial part differs; it is set again further down in
			// every case.
			setChaveAcesso(emenova.getChaveAcesso());
		}
		setNomeArquivoEntrada(emenova.getNomeArquivoEntrada());
		if(getLoteMeVigente().getStatus().isStatusPermiteAlteracaoTpEmis()) {
			setTipoEmissao(emenova.getTipoEmissao());
		}
		setXmlVigente(emenova.getXmlVigente());
		lme.setDataEnvioDpec(getLoteMeVigente().getDataEnvioDpec());
		lme.setNRegDpec(getLoteMeVigente().getNRegDpec());
		setLoteMeVigente(lme);
		setVersao(emenova.getVersao());
		List<MARCACAO> novasMarcacoes = emenova.getMarcacoes();
		for (MARCACAO novamarcacao : novasMarcacoes) {
			if(!hasMarcacao(novamarcacao)) {
				addMarcacao(novamarcacao);
			}
		}
		// Adopts the new message's link mode before the remaining setters, which decide whether
		// they write through to the XML.
		ligarAoXml(emenova.isXmlLinked());
		setXmlConteudoCustomizado(emenova.getXmlConteudoCustomizado());
		setChaveAcesso(emenova.getChaveAcesso());
		if(emenova.getDataEmissao()!=null&&getLoteMeVigente().getStatus().isStatusRejeitada()){
			setDataEmissao(emenova.getDataEmissao());
		}
		// The new link's status is updated and it is pointed back at this message last, after all
		// fields have been merged.
		lme.atualizarStatusOnSubstituicao();
		lme.setMensagemEletronica(this);
		
	}
	
	
	public String montarXmlLote(Long idLote) {
		// Default overload: the batch XML is built for non-synchronous submission.
		return getMeXml().montarXmlLote(idLote,false);
	}

	public String montarXmlLote(Long idLote,boolean sincrono) {
		return getMeXml().montarXmlLote(idLote,sincrono);
	}
	
	public  ELotePojo montarLoteFromProc(String xml) throws ValidacaoException {
		// The version read from the given XML is used only if getMeXml must parse; otherwise the
		// cached parsed object is used.
		return getMeXml(XmlBeanUtil.lerVersaoXmlQualquer(xml)).montarLoteFromProc(xml);
	}
	
	public ELotePojo montarLoteFromProcCanc(String xml) throws ValidacaoException  {
		return getMeXml(XmlBeanUtil.lerVersaoXmlQualquer(xml)).montarLoteFromProcCanc(xml);
	}
	
	public static ELotePojo montarLoteFromProcAutodetect(String xml) throws ValidacaoException {
		
		// The document type detected from the XML chooses the model. An empty entity of that model
		// parses the authorization or cancellation record, and any other document type throws
		// IllegalArgumentException.
		final TIPO_DOCUMENTO tipo = TIPO_DOCUMENTO.identificaTipoDocumento(xml);
		EMensagemEletronicaPojo eme = newMensagemEletronica(tipo.getModelo());
		
		if(tipo.isProcAutorizacao()) {
			return eme.montarLoteFromProc(xml);
		} else if(tipo.isProcCancelamento()) {
			return eme.montarLoteFromProcCanc(xml);
		} else {
			throw new IllegalArgumentException("XML nao eh documento de autorizacao ou de cancelamento: "+tipo.toString());
		}
	}
	
	@Transient
	public Double getTempoTotalProcessamentoLoteSegundos() {
		Double tempoProcessamento = null;
		ELoteMensagemEletronicaPojo lme = getLoteMeVigente();
		if(lme!=null) {
			ELotePojo lote = lme.getLote();
			if(lote.getDataHoraProcessamentoLocal()!=null&&lote.getDataHoraReciboLocal()!=null) {
				
				long tsInicial = lote.getDataHoraProcessamentoLocal().getTime(); 
				long tsFinal = lote.getDataHoraReciboLocal().getTime();
				
				tempoProcessamento = (tsFinal-tsInicial)/1000D;
			}
		}
		return tempoProcessamento;
	}
	
	/**
	 * Lazy one-to-many, so the first access may load the list from the database.
	 */
	@OneToMany(mappedBy="mensagemEletronica",fetch=FetchType.LAZY)
	public  List<EAverbacao> getAverbacoes() {
		return averbacoes;
	}
	
	@Transient
	public Boolean getTemAverbacaoComSucesso() {
		for (EAverbacao eAverbacao : getAverbacoes()) {
			if(eAverbacao.getStatus().isSucesso()) {
				return true;
			}
		}
		return false;
	}
	
	public void setAverbacoes(List<EAverbacao> averbacoes) {
		this.averbacoes = averbacoes;
	}

	@Override
	@Transient
	public abstract String getCodModelo();

	@Transient
	public List<UCpfCnpj> getCnpjDestinatariosEmail() {
		// When unlinked or without recipient data, a new empty list is returned instead of null.
		return isXmlLinked()&&getMeXml() instanceof IDestinatario?((IDestinatario)getMeXml()).getCnpjDestinatariosEmail():new ArrayList<UCpfCnpj>(); 
	}

	@Transient
	public boolean isEventoCancelamentoRegistrado() {
		return getLoteMeVigente().getStatus().isStatusCancelada();
	}

	@Column(name = "ident_origem")
	public String getIdOrigem() {
		return idOrigem;
	}
	
	public void setIdOrigem(String idOrigem) {
		this.idOrigem = idOrigem;
	}

	@Transient
	public List<String> getListaChaveAcesso() {
		return listaChaveAcesso;
	}

	public void setListaChaveAcesso(List<String> listaChaveAcesso) {
		this.listaChaveAcesso = listaChaveAcesso;
	}

	@Transient
	public STATUS_NOOV getNoovStatus() {
		return noovStatus;
	}
	
	public void setNoovStatus(STATUS_NOOV noovStatus) {
		this.noovStatus = noovStatus;
	}

	@Column(name = "status_integracao_noov")
	public Integer getNoovStatusInt() {
		if(noovStatus != null) {
			return noovStatus.getCodigo();
		}
		return null;
	}

	public void setNoovStatusInt(Integer noovStatusInt) {
		if(noovStatusInt != null) {
			setNoovStatus(STATUS_NOOV.fromCodigo(noovStatusInt));
		} else {
			setNoovStatus(null);
		}
	}

	@Transient
	public StatusEcanhoto getEcanhotoStatus() {
		return ecanhotoStatus;
	}
	
	public void setECanhotoStatus(StatusEcanhoto statusEcanhotoStatus) {
		this.ecanhotoStatus = statusEcanhotoStatus;
	}
	
	@Column(name = "status_integracao_ecanhoto")
	public Integer getECanhotoStatusInt() {
		if(ecanhotoStatus != null) {
			return ecanhotoStatus.getCodigo();
		}
		return null;
	}
	
	public void setECanhotoStatusInt(Integer ecanhotoStatusInt) {
		if(ecanhotoStatusInt != null) {
			setECanhotoStatus(StatusEcanhoto.fromCodigo(ecanhotoStatusInt));
		} else {
			setECanhotoStatus(null);
		}
	}

	@PrePersist
	void preInsert() {
		setValorDefaultIntegracoes();
	}
	
	@PreUpdate
	void preUpdate() {
		setValorDefaultIntegracoes();
	}
	
	private void setValorDefaultIntegracoes() {
		setValorDefaultEmNoovStatusQuandoNulo();
		setValorDefaultEmECanhotoStatusQuandoNulo();
	}

	void setValorDefaultEmNoovStatusQuandoNulo() {
		if(noovStatus == null) {
			setNoovStatus(STATUS_NOOV.NAO_ENVIADO);
		}
	}
	
	void setValorDefaultEmECanhotoStatusQuandoNulo() {
		if(ecanhotoStatus == null) {
			setECanhotoStatus(StatusEcanhoto.NAO_ENVIADO);
		}
	}

	protected void setXmlLinked(boolean xmlLinked) {
		this.xmlLinked = xmlLinked;
	}

	@Transient
	public String getEmailDest() {
		if(!isXmlLinked()) {
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		}
		return getMeXml().getEmailDest();
	}
	
	@Column(name="timezone_data_hora_emissao")
	public String getTimezoneDataHoraEmissao() {
		// In linked mode the XML's emission time text is used, so the persisted column follows the
		// XML.
		return isXmlLinked() ? getMeXml().getTimeDataEmissaoString() : timezoneDataHoraEmissao;
	}

	public void setTimezoneDataHoraEmissao(String timezoneDataHoraEmissao) {
		this.timezoneDataHoraEmissao = timezoneDataHoraEmissao;
	}
	
	/**
	 * insertable=false leaves this column out of every INSERT, so a value set before the first
	 * persist is written only by a later update.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name="tp_interrupcao_processamento", insertable=false)
	public TIPO_INTERRUPCAO_PROCESSAMENTO getTpInterrupcaoProcessamento() {
		return tpInterrupcaoProcessamento;
	}
	
	@Transient
	public boolean hasInterrupcaoProcessamento() {
		if(tpInterrupcaoProcessamento != null) {
			return true;
		}
		return false;
	}
	
	public void setTpInterrupcaoProcessamento(TIPO_INTERRUPCAO_PROCESSAMENTO interromperProcessamento) {
		this.tpInterrupcaoProcessamento = interromperProcessamento;
	}
	
	/**
	 * Each code is one part of the hyphen-joined marcacao string, so codes must not contain "-".
	 */
	public static enum MARCACAO {
		CANC_INUT("CI"),
		REENVIO("RV"),
		CONTINGENCIA_SVC("SVC"),
		CONTINGENCIA_FS("FS"),
		CONTINGENCIA_OFF("OFF"),
		CONTINGENCIA_FSDA("DA"),
		@Deprecated CONTINGENCIA_DPEC("DP"),
		CONTINGENCIA_EPEC("EP"),
		IMPRESSAO_PAINEL("IP"),
		NAO_IMPRIMIR("NI");
		private final String cod;
		
		private MARCACAO(String cod) {
			this.cod=cod;
		}
		
		public String getCodigo() {
			return cod;
		}
		
		public static MARCACAO fromCodigo(String cod) {
			// Linear scan by code. Unknown codes and null give null.
			for (MARCACAO value : MARCACAO.values()) {
				if(value.cod.equals(cod)) {
					return value;
				}
			}
			return null;
		}
		
		public static MARCACAO fromTipoContingencia(TIPO_EMISSAO tpemis) {
			// The three SVC variants share one marker. SEFAZ_NORMAL and types not listed give
			// null, and a null type throws NullPointerException from the switch.
			switch (tpemis) {
			case FS:
				return CONTINGENCIA_FS;
			case FSDA:
				return CONTINGENCIA_FSDA;
			case EPC:
				return CONTINGENCIA_EPEC;
			case SVC_AN:
			case SVC_RS:
			case SVC_SP:
				return CONTINGENCIA_SVC; 
			case OFF_NFCE:
				return CONTINGENCIA_OFF;
			case SEFAZ_NORMAL:
			default:
				return null;
			}
		}
	}

	@Transient
	public String getDadosPix() {
		return dadosPix;
	}

	@Transient	
	public void setDadosPix(String dadosPix) {
		this.dadosPix = dadosPix;
	}	
	
}
