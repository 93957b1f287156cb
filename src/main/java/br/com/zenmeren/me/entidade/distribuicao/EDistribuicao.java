/*
 * Records one DF-e distribution query and its answer as the "distribuicao" row. setDistDFe copies
 * the request (version, environment, interested CNPJ, NSU, author UF) and stamps the query time.
 * setRetDistDFe copies the response status, NSU bounds and XML, and builds one
 * ERetornoDistribuicao child per returned document, each pointing back to this row. Enum-typed
 * values live in transient properties and reach the database only through paired code or string
 * properties that convert in both directions. getXmlText joins the stored request and response XML
 * into one procDistDFe document.
 */
package br.com.zenmeren.me.entidade.distribuicao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_CONSULTA;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mde.distdfe.DistDFe;
import br.com.zenmeren.mde.distdfe.DocDist;
import br.com.zenmeren.mde.distdfe.RetDistDFe;
import br.com.zenmeren.util.Texto;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Index;
import org.utils.core.domain.base.TransferObject;

/**
 * Mapping annotations sit on getters, so Hibernate uses property access: it reads and writes
 * through the code/string getters and setters, and the enum conversions run on every load and
 * save.
 */
@Entity
@Table(name = "distribuicao")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class EDistribuicao extends TransferObject<Long> {

	private static final long serialVersionUID = 4308683739208411430L;

	private static final Logger LOGGER = Logger.getLogger(EDistribuicao.class);

	/**
	 * Width passed with fill "0" to Texto.alinhaDireitaTruncado when setNsuConsulta turns an NSU
	 * into text; Long.valueOf in getNsuConsulta ignores leading zeros, so the padded text parses
	 * back to the same number.
	 */
	private static final int TAMANHO_NSU = 15;

	/**
	 * Only the enum and UCpfCnpj fields below are never mapped directly; each is stored through a
	 * code or string property.
	 */
	private TIPO_AMBIENTE ambiente;
	private MODELO_ME modelo;
	private VERSAO_ME versao;
	private UF uf;
	private UCpfCnpj cnpj;
	private Date dataConsulta;
	private String valorConsultado;
	private TIPO_CONSULTA tipoConsulta;
	private Integer cstat;
	private String xmotivo;
	private Date dataResposta;
	private Long ultimoNSU;
	private Long maximoNSU;
	private String xmlEnvio;
	private String xmlRetorno;

	/**
	 * Holds the children built by setRetDistDFe; CascadeType.ALL makes saving or deleting this row
	 * do the same to them. It stays null until set.
	 */
	private List<ERetornoDistribuicao> retornos;

	/**
	 * allocationSize 1 makes every insert take exactly one value from seq_id_distribuicao.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_distribuicao")
	@SequenceGenerator(name = "seq_id_distribuicao", allocationSize = 1, sequenceName = "seq_id_distribuicao")
	@Column(name = "id_distribuicao")
	@Override
	public Long getId() {
		return id;
	}

	@Transient
	public VERSAO_ME getVersaoME() {
		return versao;
	}

	public void setVersaoME(VERSAO_ME versao) {
		this.versao = versao;
	}

	/**
	 * Stored as the enum constant name. Loading a name that VERSAO_ME does not define makes
	 * valueOf throw IllegalArgumentException, and a blank value loads as null.
	 */
	@Column(name = "versao", length = 20, nullable = false)
	public String getVersao() {
		if (this.getVersaoME() != null) {
			return this.getVersaoME().name();
		}
		return null;
	}

	public void setVersao(String versao) {
		if (StringUtils.isNotBlank(versao)) {
			this.setVersaoME(VERSAO_ME.valueOf(versao));
		} else {
			this.setVersaoME(null);
		}
	}

	/**
	 * A missing model becomes NFE on first read and is kept, so getCodigoModelo never yields null
	 * even after setCodigoModelo(null).
	 */
	@Transient
	public MODELO_ME getModelo() {
		if (modelo == null) {
			modelo = MODELO_ME.NFE;
		}
		return modelo;
	}

	public void setModelo(MODELO_ME modelo) {
		this.modelo = modelo;
	}

	@Column(name = "modelo", nullable = false)
	public Integer getCodigoModelo() {
		return this.getModelo() != null ? this.getModelo().getCodigoModeloAsInteger() : null;
	}

	public void setCodigoModelo(Integer modelo) {
		this.modelo = modelo != null ? MODELO_ME.fromCodigo(modelo) : null;
	}

	@Transient
	public TIPO_AMBIENTE getAmbiente() {
		return ambiente;
	}

	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		this.ambiente = ambiente;
	}

	/**
	 * Stored as the environment's integer value; null is allowed both ways.
	 */
	@Column(name = "ambiente")
	@Index(name = "ambiente_idx")
	public Integer getCodigoAmbiente() {
		if (this.getAmbiente() != null) {
			return this.getAmbiente().getValue();
		}
		return null;
	}

	public void setCodigoAmbiente(final Integer codigoAmbiente) {
		if (codigoAmbiente != null) {
			this.setAmbiente(TIPO_AMBIENTE.fromValue(codigoAmbiente));
		} else {
			this.setAmbiente(null);
		}
	}

	@Transient
	public UF getUf() {
		return uf;
	}

	public void setUf(UF uf) {
		this.uf = uf;
	}

	/**
	 * Stored as the UF's IBGE code, and the column rejects null, so a UF must be set before
	 * saving.
	 */
	@Column(name = "uf_autor", nullable = false)
	@Index(name = "uf_autor_idx")
	public Integer getCodigoUf() {
		if (getUf() != null) {
			return getUf().getCodIbge();
		}
		return null;
	}

	public void setCodigoUf(Integer ufCodigo) {
		if (ufCodigo != null) {
			this.setUf(UF.fromCodigo(ufCodigo));
		} else {
			this.setUf(null);
		}
	}

	@Transient
	public UCpfCnpj getCnpjInteressado() {
		return cnpj;
	}

	public void setCnpjInteressado(UCpfCnpj cnpj) {
		this.cnpj = cnpj;
	}

	/**
	 * Persists the CNPJ without mask; a blank string from the database becomes null rather than an
	 * empty UCpfCnpj.
	 */
	@Column(name = "cpf_cnpj")
	@Index(name = "cpf_cnpj_idx")
	public String getCnpjInteressadoString() {
		if (this.getCnpjInteressado() != null) {
			return this.getCnpjInteressado().getNoMask();
		}
		return null;
	}

	public void setCnpjInteressadoString(String cnpjString) {
		if (StringUtils.isNotBlank(cnpjString)) {
			this.setCnpjInteressado(new UCpfCnpj(cnpjString));
		} else {
			this.setCnpjInteressado(null);
		}
	}

	@Column(name = "dh_consulta", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDataConsulta() {
		return dataConsulta;
	}

	public void setDataConsulta(Date dataConsulta) {
		this.dataConsulta = dataConsulta;
	}

	/**
	 * Derived from valorConsultado rather than a field of its own: it returns a number only when a
	 * query type is set, a value exists and the type is not an access-key query. A non-numeric
	 * valorConsultado makes Long.valueOf throw NumberFormatException.
	 */
	@Deprecated
	@Column(name = "nsu_consultado", nullable = false)
	public Long getNsuConsulta() {
		final TIPO_CONSULTA tipoConsulta = getTipoConsulta();
		if (tipoConsulta != null && getValorConsultado() != null && !tipoConsulta.isConsultaPorChaveAcesso()) {
			return Long.valueOf(getValorConsultado());
		}
		return null;
	}

	/**
	 * Writes into valorConsultado, so both the nsu_consultado and valor_consultado columns come
	 * from that one field.
	 */
	@Deprecated
	public void setNsuConsulta(Long nsuConsulta) {
		if (nsuConsulta != null) {
			final String nsuString = Texto.alinhaDireitaTruncado(nsuConsulta.toString(), TAMANHO_NSU, "0");
			this.setValorConsultado(nsuString);
		} else {
			this.setValorConsultado(null);
		}
	}

	@Column(name = "valor_consultado", nullable = false)
	public String getValorConsultado() {
		return valorConsultado;
	}

	public void setValorConsultado(final String valorConsultado) {
		this.valorConsultado = valorConsultado;
	}

	/**
	 * True only for the initial-NSU query type; a null type gives false, not null.
	 */
	@Deprecated
	@Column(name = "is_distribuicao", nullable = false)
	public Boolean getIsDistribuicao() {
		if (this.getTipoConsulta() != null && this.getTipoConsulta().isConsultaPorNsuInicial()) {
			return true;
		}
		return false;
	}

	/**
	 * True sets the type to DIST_NSU (initial-NSU query) and false to CONS_NSU (single-NSU query).
	 */
	@Deprecated
	public void setIsDistribuicao(Boolean isDistribuicao) {
		this.setTipoConsulta(Boolean.TRUE.equals(isDistribuicao) ? TIPO_CONSULTA.DIST_NSU : TIPO_CONSULTA.CONS_NSU);
	}

	/**
	 * Stored as the query type's numeric code, and the column rejects null, so a type must be set
	 * before saving.
	 */
	@Column(name = "tipo_consulta", nullable = false)
	public Integer getCodigoTipoConsulta() {
		if (this.getTipoConsulta() != null) {
			return this.getTipoConsulta().getCodigo();
		}
		return null;
	}

	public void setCodigoTipoConsulta(Integer tipoConsulta) {
		if (tipoConsulta != null) {
			this.setTipoConsulta(TIPO_CONSULTA.fromValue(tipoConsulta));
		} else {
			this.setTipoConsulta(null);
		}
	}

	@Transient
	public TIPO_CONSULTA getTipoConsulta() {
		return tipoConsulta;
	}

	public void setTipoConsulta(TIPO_CONSULTA tipoConsulta) {
		this.tipoConsulta = tipoConsulta;
	}

	@Column(name = "codigo_cstat")
	public Integer getCstat() {
		return cstat;
	}

	public void setCstat(Integer cstat) {
		this.cstat = cstat;
	}

	@Column(name = "motivo_cstat")
	public String getXmotivo() {
		return xmotivo;
	}

	public void setXmotivo(String xmotivo) {
		this.xmotivo = xmotivo;
	}

	@Column(name = "dh_resposta")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDataResposta() {
		return dataResposta;
	}

	public void setDataResposta(Date dataResposta) {
		this.dataResposta = dataResposta;
	}

	/**
	 * Taken from the response's ultNSU by setRetDistDFe; setMaximoNSU likewise takes maxNSU.
	 */
	@Column(name = "ultimo_nsu_pesquisado")
	public Long getUltimoNSU() {
		return ultimoNSU;
	}

	public void setUltimoNSU(Long ultimoNsu) {
		this.ultimoNSU = ultimoNsu;
	}

	@Column(name = "maximo_nsu_existente")
	public Long getMaximoNSU() {
		return maximoNSU;
	}

	public void setMaximoNSU(Long maximoNsu) {
		this.maximoNSU = maximoNsu;
	}

	@Lob
	@Column(name = "xml_envio")
	public String getXmlEnvio() {
		return xmlEnvio;
	}

	public void setXmlEnvio(String xmlEnvio) {
		this.xmlEnvio = xmlEnvio;
	}

	@Lob
	@Column(name = "xml_retorno")
	public String getXmlRetorno() {
		return xmlRetorno;
	}

	public void setXmlRetorno(String xmlRetorno) {
		this.xmlRetorno = xmlRetorno;
	}

	@OneToMany(mappedBy = "distribuicao", cascade = CascadeType.ALL)
	public List<ERetornoDistribuicao> getRetornos() {
		return retornos;
	}

	public void setRetornos(List<ERetornoDistribuicao> retornos) {
		this.retornos = retornos;
	}

	/**
	 * Fills the request side and returns this so calls can be chained. dataConsulta is the time of
	 * this call, not of sending. When distNSU is null, consNSU is used even if it is also null,
	 * which clears valorConsultado.
	 */
	public EDistribuicao setDistDFe(DistDFe distDFe) {
		LOGGER.debug(String.format("Setando %s em %s", DistDFe.class.getSimpleName(),
				this.getClass().getSimpleName()));
		this.setVersaoME(distDFe.getVersao());
		this.setAmbiente(distDFe.getTpAmb());
		this.setCnpjInteressado(distDFe.getCnpjInteressado());
		this.setDataConsulta(new Date());
		this.setXmlEnvio(distDFe.getXmlText());
		// setIsDistribuicao runs first because setNsuConsulta only stores the padded NSU text; it
		// sets the type to DIST_NSU for distNSU and to CONS_NSU for consNSU.
		if (distDFe.getDistNSU() != null) {
			this.setIsDistribuicao(true);
			this.setNsuConsulta(distDFe.getDistNSU());
		} else {
			this.setIsDistribuicao(false);
			this.setNsuConsulta(distDFe.getConsNSU());
		}
		this.setUf(distDFe.getUfAutor());
		return this;
	}

	public EDistribuicao setRetDistDFe(RetDistDFe retDistDFe) {
		LOGGER.debug(String.format("Setando %s em %s", RetDistDFe.class.getSimpleName(),
				this.getClass().getSimpleName()));
		// Status code and text both come from the same getCStat result, so a response without a
		// status fails here with NullPointerException before anything else is copied.
		this.setCstat(retDistDFe.getCStat().getCodigo());
		this.setXmotivo(retDistDFe.getCStat().getDescricao());
		this.setDataResposta(retDistDFe.getDhResp());
		this.setUltimoNSU(retDistDFe.getUltNSU());
		this.setMaximoNSU(retDistDFe.getMaxNSU());
		this.setXmlRetorno(retDistDFe.getXmlText());
		// With no docs, any earlier retornos list is left as it was. Otherwise a fresh list
		// replaces it.
		if (retDistDFe.getDocs() != null) {
			final List<ERetornoDistribuicao> retornos = new ArrayList<ERetornoDistribuicao>();
			for (final DocDist docDist : retDistDFe.getDocs()) {
				final ERetornoDistribuicao retornoDistribuicao = new ERetornoDistribuicao();
				retornoDistribuicao.setChaveAcesso(docDist.getChaveAcesso());
				// The child owns the foreign key (mappedBy on this side), so the back-reference
				// must be set or the non-null id_distribuicao join column cannot be written.
				retornoDistribuicao.setDistribuicao(this);
				retornoDistribuicao.setNsu(docDist.getNSU());
				retornoDistribuicao.setXmlDoc(docDist.getXmlText());
				retornos.add(retornoDistribuicao);
			}
			this.setRetornos(retornos);
			return this;
		}
		return this;
	}

	/**
	 * Prints the derived nsuConsulta and isDistribuicao instead of valorConsultado and
	 * tipoConsulta, includes both full XML texts, and leaves retornos out.
	 */
	@Override
	public String toString() {
		return new StringBuilder("EDistribuicao [ambiente=").append(ambiente).append(", versao=").append(versao)
				.append(", uf=").append(uf).append(", cnpj=").append(cnpj).append(", dataConsulta=")
				.append(dataConsulta).append(", nsuConsulta=").append(this.getNsuConsulta()).append(", isDistribuicao=")
				.append(this.getIsDistribuicao()).append(", cstat=").append(cstat).append(", xmotivo=").append(xmotivo)
				.append(", dataResposta=").append(dataResposta).append(", ultimoNSU=").append(ultimoNSU)
				.append(", maximoNSU=").append(maximoNSU).append(", xmlEnvio=").append(xmlEnvio).append(", xmlRetorno=")
				.append(xmlRetorno).append("]").toString();
	}

	/**
	 * Example: envio "<?xml version="1.0"?><distDFeInt…/>" and a retorno that also has a
	 * declaration yield one header line followed by "<procDistDFe
	 * versao="1.00"><distDFeInt…/><retDistDFeInt…>…</procDistDFe>". The pattern's "." does not
	 * cross line breaks, so only declarations written on a single line are removed.
	 */
	@Transient
	public String getXmlText() {
		final String xml = new StringBuilder("<procDistDFe versao=\"1.00\">").append(this.getXmlEnvio())
				.append(this.getXmlRetorno()).append("</procDistDFe>").toString();
		// strips the inner XML declarations and puts a single one at the top
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n")
				.append(xml.replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim()).toString();
	}

}
