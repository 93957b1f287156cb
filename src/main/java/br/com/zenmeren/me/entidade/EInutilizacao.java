/*
 * Persists and rebuilds one numbering-range invalidation ("inutilização") of electronic fiscal
 * documents as a JPA entity with property access, so the mapping is on the getters. Typed
 * transient getters (environment, UF, year, CNPJ, model, status, return message) each have a
 * column getter and setter that convert to and from a string or integer for storage. The static
 * readers parse a processed invalidation XML from NF-e or CT-e with xmlbeans and copy the request
 * data and the authority's response into a new instance. For NF-e, fromProcNfe picks the reader
 * from the version and model read from the XML.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.STATUS_INUT;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.ArquivoCompress;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte.ProcInutCTeDocument;
import br.inf.portalfiscal.cte.TInutCTe;
import br.inf.portalfiscal.cte.TRetInutCTe;
import br.inf.portalfiscal.nfe.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe.TInutNFe;
import br.inf.portalfiscal.nfe.TRetInutNFe;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;
import org.utils.core.domain.base.TransferObject;

@Entity
@Table(name = "nfe_inutilizacao")
public class EInutilizacao extends TransferObject<Long> implements Processavel, Cloneable, Inut {

	private static final long serialVersionUID = 3726081811982997275L;

	// internal
	private TIPO_AMBIENTE tpAmb;
	private UF uf;
	private Integer ano;

	private UCpfCnpj cnpjEmit;

	private String codModelo;
	private Integer serie;
	private Integer nIni;
	private Integer nFim;
	private Long nProt;
	private String justificativa;

	/**
	 * Both timestamps are defensively copied on get and set, and their setters ignore null, so
	 * once set they cannot be cleared through the setter.
	 */
	private Date dhTentativaEnvio; // nullable
	private Date dhRecebimento; // nullable;
	private String versaoAplicativoSefaz;
	private String xmlInut;
	/**
	 * Return message built from the numeric status code; only the code itself is stored, in
	 * retorno_inut.
	 */
	private Mensagem cStat;
	private STATUS_INUT status;
	private String versao;

	// Se obtido de arquivo
	private String nomeArquivoEntrada;

	private String nomeEmitenteFilialInutilizador;

	public EInutilizacao() {
	}

	@Transient
	public Mensagem getCStat() {
		return this.cStat;
	}

	public void setCStat(Mensagem stat) {
		this.cStat = stat;
	}

	@Override
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "seq_id_inutilizacao")
	@SequenceGenerator(name = "seq_id_inutilizacao", allocationSize = 1, sequenceName = "seq_id_inutilizacao")
	@Column(name = "id_inutilizacao")
	public Long getId() {
		return this.id;
	}

	@Override
	@Transient
	public TIPO_AMBIENTE getTpAmb() {
		return this.tpAmb;
	}

	@Column(name = "tipo_ambiente", nullable = false)
	public Integer getCodigoTpAmb() {
		TIPO_AMBIENTE amb = this.getTpAmb();
		return amb == null ? null : amb.getValue();
	}

	public void setCodigoTpAmb(Integer cod) {
		this.setTpAmb(cod == null ? null : TIPO_AMBIENTE.fromValue(cod));
	}

	public void setTpAmb(TIPO_AMBIENTE tpAmb) {
		this.tpAmb = tpAmb;
	}

	@Override
	@Transient
	public UF getUf() {
		return this.uf;
	}

	@Column(name = "sigla_uf", nullable = false)
	public String getUfSigla() {
		UF uf = this.getUf();
		return uf == null ? null : uf.getSigla();
	}

	public void setUfSigla(String sigla) {
		this.setUf(sigla == null ? null : UF.fromSigla(sigla));
	}

	public void setUf(UF uf) {
		this.uf = uf;
	}

	@Override
	@Transient
	public Integer getAno() {
		return this.ano;
	}

	@Override
	@Column(name = "ano", nullable = false)
	public String getAnoString() {
		if (this.ano == null) {
			return null;
		} else {
			// normaliza para o padrao de ano-2000 com dois digitos
			String sano = new Integer(this.ano % 100).toString();
			return StringUtils.leftPad(sano, 2, "0");
		}
	}

	public void setAno(Integer ano) {
		this.ano = ano;
	}

	/**
	 * Blank input clears the year. Otherwise the trimmed text is parsed and reduced modulo 100, so
	 * "2015" becomes 15 and " 09 " becomes 9. Non-numeric text throws NumberFormatException.
	 */
	public void setAnoString(String ano) {
		if (StringUtils.isBlank(ano))
			this.ano = null;
		else
			// tem que usar padrao de ano-2000. ver xsd tipo TAno
			this.setAno(Integer.valueOf(ano.trim()) % 100);
	}

	@Override
	@Transient
	public UCpfCnpj getCnpjEmit() {
		return this.cnpjEmit;
	}

	@Column(name = "cnpj", length = 14, nullable = false)
	public String getCnpjEmitString() {
		return this.getCnpjEmit() != null ? this.getCnpjEmit().getNoMask() : null;
	}

	/**
	 * Blank input is ignored rather than clearing the field, so an existing CNPJ survives a blank
	 * value.
	 */
	public void setCnpjEmitString(String cnpjEmitString) {
		if (StringUtils.isNotBlank(cnpjEmitString)) {
			this.setCnpjEmit(new UCpfCnpj(cnpjEmitString));
		}
	}

	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		this.cnpjEmit = cnpjEmit;
	}

	@Override
	@Transient
	public MODELO_ME getModelo() {
		return MODELO_ME.fromString(this.codModelo);
	}

	@Override
	@Column(name = "modelo", length = 2, nullable = false)
	public String getModString() {
		return this.codModelo;
	}

	public void setModString(String mod) {
		this.codModelo = StringUtils.isBlank(mod) ? null : mod;
	}

	/**
	 * Unlike setModString, this needs a non-null model, because it dereferences mod directly.
	 */
	public void setModelo(MODELO_ME mod) {
		this.codModelo = mod.getValue();
	}

	@Override
	@Column(nullable = false)
	public Integer getSerie() {
		return this.serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	@Override
	@Column(name = "numr_inicial", nullable = false)
	public Integer getNIni() {
		return this.nIni;
	}

	public void setNIni(Integer ini) {
		this.nIni = ini;
	}

	@Override
	@Column(name = "numr_final", nullable = false)
	public Integer getNFim() {
		return this.nFim;
	}

	public void setNFim(Integer fim) {
		this.nFim = fim;
	}

	@Column(name = "numr_protocolo_inut")
	public Long getNProt() {
		return this.nProt;
	}

	public void setNProt(Long prot) {
		this.nProt = prot;
	}

	@Override
	@Column(nullable = false)
	public String getJustificativa() {
		return this.justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}

	@Override
	@Transient
	public String getIdentificacao() {
		return String.format("(inut: uf=%s;amb=%s;cnpj=%s;serie=%s;nIni=%s;nFim=%s;nProt=%s)", this.getUfSigla(),
				this.getTpAmb().getValueString(), this.getCnpjEmit().getWithMask(), this.getSerie().toString(),
				this.getNIni().toString(), this.getNFim().toString(), (this.getNProt() == null ? "null" : this
						.getNProt().toString()));

	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_hora_tentat_envio")
	public Date getDhTentativaEnvio() {
		if (this.dhTentativaEnvio != null) {
			return (Date) this.dhTentativaEnvio.clone();
		}
		return null;
	}

	public void setDhTentativaEnvio(Date dhTentativaEnvio) {
		if (dhTentativaEnvio != null) {
			this.dhTentativaEnvio = (Date) dhTentativaEnvio.clone();
		}
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "data_hora_recebimento")
	public Date getDhRecebimento() {
		if (this.dhRecebimento != null) {
			return (Date) this.dhRecebimento.clone();
		}
		return null;
	}

	public void setDhRecebimento(Date dhRecebimento) {
		if (dhRecebimento != null) {
			this.dhRecebimento = (Date) dhRecebimento.clone();
		}
	}

	@Column(name = "versao_aplicativo_sefaz")
	public String getVersaoAplicativoSefaz() {
		return this.versaoAplicativoSefaz;
	}

	public void setVersaoAplicativoSefaz(String versaoAplicativoSefaz) {
		this.versaoAplicativoSefaz = versaoAplicativoSefaz;
	}

	@Transient
	public String getXmlInut() {
		return this.xmlInut;
	}

	/**
	 * Compresses the whole XML on every call; setXmlInutZipado decompresses the stored bytes back
	 * into the transient text field when the entity is loaded.
	 */
	@Column(name = "xml_inutilizacao_zipado")
	public byte[] getXmlInutZipado() {
		String xml = this.getXmlInut();
		return xml == null ? null : ArquivoCompress.zip(xml);
	}

	public void setXmlInutZipado(byte[] xmlzip) {
		this.setXmlInut(xmlzip == null ? null : ArquivoCompress.unzipString(xmlzip));
	}

	public void setXmlInut(String xmlInut) {
		this.xmlInut = xmlInut;
	}

	@Override
	@Transient
	public UCpfCnpj getUnidade() {
		return this.getCnpjEmit();
	}

	@Override
	public Object clone() {
		try {
			return BeanUtils.cloneBean(this);
		} catch (Exception e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}

	@Transient
	public STATUS_INUT getStatus() {
		return this.status;
	}

	public void setStatus(STATUS_INUT status) {
		this.status = status;
	}

	@Column(name = "status_inut", nullable = false)
	public String getStatusString() {
		STATUS_INUT s = this.getStatus();
		return s == null ? null : s.getValue();
	}

	public void setStatusString(String status) {
		if (StringUtils.isBlank(status))
			this.setStatus(null);
		else {
			this.setStatus(STATUS_INUT.fromValue(status));
		}
	}

	@Column(name = "retorno_inut")
	public Integer getCStatString() {
		Mensagem r = this.getCStat();
		return r == null ? null : r.getCStat().getCodigo();
	}

	/**
	 * Rebuilding the message needs the model, which this method reads through getModelo, so the
	 * model code must already be set when this runs.
	 */
	public void setCStatString(Integer cod) {
		if (cod == null) this.setCStat(null);
		else this.setCStat(MensagemBuilder.mensagem(cod, this.getModelo(), OPERACAO.INUTILIZACAO));
	}

	/**
	 * Reads the version and model from the raw XML before parsing it fully. NF-e 1.10 goes to the
	 * 1.10 reader; 2.00, 3.00, 3.10 and NFC-e 3.00 share the 2.00 schema reader; any other version
	 * throws NotImplementedException.
	 */
	public static EInutilizacao fromProcNfe(String xmlProcInut) throws XmlException {
		VERSAO_ME versao = VERSAO_ME.from(XmlBeanUtil.lerVersaoXmlQualquer(xmlProcInut),
				MODELO_ME.fromString(XmlBeanUtil.lerModeloXmlQualquer(xmlProcInut)), OPERACAO.INUTILIZACAO);
		switch (versao) {
		case NFE_1_10:
			return EInutilizacao.fromProcNfe_1_10(xmlProcInut);
		case NFE_2_00:
		case NFE_3_00:
		case NFE_3_10:
		case NFCE_3_00:
			return EInutilizacao.fromProcNfe_2_00(xmlProcInut);
		default:
			throw new NotImplementedException("Nao implementado para versao " + versao);
		}
	}

	/**
	 * realiza leitura convertendo o XML para vo build. Usa os objetos xmlbeans de NFE.
	 */
	public static EInutilizacao fromProcNfe_1_10(String xmlProcInut) throws XmlException {
		// Fixing the document type makes xmlbeans parse against the processed-invalidation schema
		// rather than inferring it from the root element.
		XmlOptions xmlOpts = new XmlOptions();
		xmlOpts.setDocumentType(ProcInutNFeDocument.type);
		ProcInutNFeDocument doc = ProcInutNFeDocument.Factory.parse(xmlProcInut, xmlOpts);
		xmlOpts = null;

		// infInut from inutNFe holds the request data (range, year, CNPJ, justification); infInut
		// from retInutNFe holds the authority's reply (status code, receipt time, protocol).
		TInutNFe.InfInut inf = doc.getProcInutNFe().getInutNFe().getInfInut();
		TRetInutNFe.InfInut ret = doc.getProcInutNFe().getRetInutNFe().getInfInut();

		MODELO_ME modelo = MODELO_ME.fromString(inf.getMod().toString());
		Mensagem mensagem = MensagemBuilder.mensagem(ret.getCStat(), modelo);

		EInutilizacao einut = new EInutilizacao();
		// The year goes through setAnoString, so it is stored as two digits.
		einut.setAnoString(inf.getAno());
		einut.setCnpjEmitString(inf.getCNPJ());
		einut.setTpAmb(TIPO_AMBIENTE.fromValue(inf.getTpAmb().toString()));
		einut.setCStat(mensagem);
		einut.setDhRecebimento(ret.getDhRecbto().getTime());
		// The reply's receipt time is also recorded as the send-attempt time, since the XML
		// carries no separate send time.
		einut.setDhTentativaEnvio(ret.getDhRecbto().getTime());
		einut.setJustificativa(inf.getXJust());
		einut.setModelo(modelo);
		einut.setNIni(Integer.parseInt(inf.getNNFIni()));
		// The final number is taken only when present and non-blank; otherwise nFim stays null.
		if (StringUtils.isNotBlank(inf.getNNFFin()))
			einut.setNFim(Integer.parseInt(inf.getNNFFin()));
		// The protocol number exists only in some replies, so it is read only when set.
		if (ret.isSetNProt())
			einut.setNProt(Long.parseLong(ret.getNProt()));
		einut.setSerie(Integer.parseInt(inf.getSerie()));
		// Any status the message does not report as an approved invalidation is stored as
		// REJEITADA.
		einut.setStatus(mensagem.isInutilizacaoHomologada() ? STATUS_INUT.HOMOLOGADA : STATUS_INUT.REJEITADA);
		einut.setUf(UF.fromCodigo(inf.getCUF().toString()));
		einut.setVersaoAplicativoSefaz(ret.getVerAplic());
		einut.setVersao(VERSAO_ME.NFE_1_10.getVersao());
		// Stores the parsed document serialized back to text, not the input string as given.
		einut.setXmlInut(XmlBeanUtil.xmlText(doc));

		return einut;
	}

	public static EInutilizacao fromProcNfe_2_00(String xmlProcInut) throws XmlException {
		// Same mapping as the 1.10 reader but with the 2.00 xmlbeans types.
		br.inf.portalfiscal.nfe2_00.ProcInutNFeDocument doc = br.inf.portalfiscal.nfe2_00.ProcInutNFeDocument.Factory
				.parse(xmlProcInut, new XmlOptions().setDocumentType(br.inf.portalfiscal.nfe2_00.ProcInutNFeDocument.type));

		br.inf.portalfiscal.nfe2_00.TInutNFe.InfInut inf = doc.getProcInutNFe().getInutNFe().getInfInut();
		br.inf.portalfiscal.nfe2_00.TRetInutNFe.InfInut ret = doc.getProcInutNFe().getRetInutNFe().getInfInut();

		MODELO_ME modelo = MODELO_ME.fromString(inf.getMod().toString());
		Mensagem mensagem = MensagemBuilder.mensagem(ret.getCStat(), modelo);

		EInutilizacao einut = new EInutilizacao();
		einut.setAnoString(inf.getAno());
		einut.setCnpjEmitString(inf.getCNPJ());
		einut.setTpAmb(TIPO_AMBIENTE.fromValue(inf.getTpAmb().toString()));
		einut.setCStat(mensagem);
		einut.setDhRecebimento(ret.getDhRecbto().getTime());
		einut.setDhTentativaEnvio(ret.getDhRecbto().getTime());
		einut.setJustificativa(inf.getXJust());
		einut.setModelo(modelo);
		einut.setNIni(Integer.parseInt(inf.getNNFIni()));
		if (StringUtils.isNotBlank(inf.getNNFFin()))
			einut.setNFim(Integer.parseInt(inf.getNNFFin()));
		if (ret.isSetNProt())
			einut.setNProt(Long.parseLong(ret.getNProt()));
		einut.setSerie(Integer.parseInt(inf.getSerie()));
		einut.setStatus(mensagem.isInutilizacaoHomologada() ? STATUS_INUT.HOMOLOGADA : STATUS_INUT.REJEITADA);
		einut.setUf(UF.fromCodigo(inf.getCUF().toString()));
		einut.setVersaoAplicativoSefaz(ret.getVerAplic());
		// Records the NFE_2_00 version value for every input routed here by fromProcNfe.
		einut.setVersao(VERSAO_ME.NFE_2_00.getVersao());
		einut.setXmlInut(XmlBeanUtil.xmlText(doc));

		return einut;
	}

	/**
	 * realiza leitura convertendo o XML para vo build. Usa os objetos xmlbeans de CTE.
	 */
	public static EInutilizacao fromProcCte(String xmlProcInut) throws XmlException {
		XmlOptions xmlOpts = new XmlOptions();
		xmlOpts.setDocumentType(ProcInutCTeDocument.type);
		ProcInutCTeDocument doc = ProcInutCTeDocument.Factory.parse(xmlProcInut, xmlOpts);
		xmlOpts = null;

		TInutCTe.InfInut inf = doc.getProcInutCTe().getInutCTe().getInfInut();
		TRetInutCTe.InfInut ret = doc.getProcInutCTe().getRetInutCTe().getInfInut();

		MODELO_ME modelo = MODELO_ME.fromString(inf.getMod().toString());
		Mensagem mensagem = MensagemBuilder.mensagem(ret.getCStat(), modelo);

		EInutilizacao einut = new EInutilizacao();
		// The CT-e year is not read as a string here. It is concatenated to text and padded to two
		// digits before the usual modulo-100 parse, so 5 becomes "05" and then 5.
		einut.setAnoString(StringUtils.leftPad(inf.getAno() + "", 2, "0"));
		einut.setCnpjEmitString(inf.getCNPJ());
		einut.setTpAmb(TIPO_AMBIENTE.fromValue(inf.getTpAmb().toString()));
		einut.setCStat(mensagem);
		einut.setDhRecebimento(ret.getDhRecbto().getTime());
		einut.setDhTentativaEnvio(ret.getDhRecbto().getTime());
		einut.setJustificativa(inf.getXJust());
		einut.setModelo(modelo);
		// CT-e names the range fields nCTIni and nCTFin; the rest of the mapping matches the NF-e
		// readers.
		einut.setNIni(Integer.parseInt(inf.getNCTIni()));
		if (StringUtils.isNotBlank(inf.getNCTFin()))
			einut.setNFim(Integer.parseInt(inf.getNCTFin()));
		if (ret.isSetNProt())
			einut.setNProt(Long.parseLong(ret.getNProt()));
		einut.setSerie(Integer.parseInt(inf.getSerie()));
		einut.setStatus(mensagem.isInutilizacaoHomologada() ? STATUS_INUT.HOMOLOGADA : STATUS_INUT.REJEITADA);
		einut.setUf(UF.fromCodigo(inf.getCUF().toString()));
		einut.setVersaoAplicativoSefaz(ret.getVerAplic());
		// No version is set here, so a caller must set versao before persisting, because that
		// column is non-null.
		einut.setXmlInut(XmlBeanUtil.xmlText(doc));

		return einut;
	}

	@Column(nullable = false)
	public String getVersao() {
		return versao;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	@Transient
	public VERSAO_ME getVersaoMe() {
		String versaoInut = this.getVersao();
		MODELO_ME modelo = this.getModelo();
		return versaoInut == null || modelo == null ? null : VERSAO_ME.from(versaoInut, modelo,
				OPERACAO.INUTILIZACAO);
	}

	@Column(name = "nome_arquivo_entrada")
	public String getNomeArquivoEntrada() {
		return nomeArquivoEntrada;
	}

	public void setNomeArquivoEntrada(String nomeArquivoEntrada) {
		this.nomeArquivoEntrada = nomeArquivoEntrada;
	}

	@Transient
	public String getNomeEmitenteFilialInutilizador() {
		return nomeEmitenteFilialInutilizador;
	}

	public void setNomeEmitenteFilialInutilizador(String nomeEmitenteFilialInutilizador) {
		this.nomeEmitenteFilialInutilizador = nomeEmitenteFilialInutilizador;
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("id", this.getId());
		builder.append("tpAmb", this.getTpAmb().toString());
		builder.append("cnpj", this.getCnpjEmitString());
		builder.append("mod", this.getModString());
		builder.append("ano", this.getAno());
		builder.append("serie", this.getSerie());
		builder.append("nini", this.getNIni());
		builder.append("nfim", this.getNFim());
		builder.append("nProt", this.getNProt());
		builder.append("dhRecebimento", this.getDhRecebimento());
		return builder.toString();
	}

	/**
	 * Origin data describing where the record came from: an identifier, creation time, user,
	 * protocol and a type code.
	 */
	private String idOrigerm;
	private Date dataCriacao;
	private String usuario;
	private String protocolo;
	private Integer tipo;

	@Column(name = "origem_identificacao", length = 60)
	public String getIdOrigerm() {
		return idOrigerm;
	}

	public void setIdOrigerm(String idOrigerm) {
		this.idOrigerm = idOrigerm;
	}

	/**
	 * updatable = false keeps the creation time fixed after the first insert, even if the setter
	 * is called later.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "origem_data_hora", nullable = false, updatable = false)
	public Date getDataCriacao() {
		return dataCriacao;
	}

	public void setDataCriacao(Date dataCriacao) {
		this.dataCriacao = dataCriacao;
	}

	@Column(name = "origem_usuario", length = 60)
	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	@Column(name = "origem_protocolo", length = 255)
	public String getProtocolo() {
		return protocolo;
	}

	public void setProtocolo(String protocolo) {
		this.protocolo = protocolo;
	}

	/**
	 * Non-null column, so every record needs an origin type before it is saved.
	 */
	@Column(name = "origem_tipo", nullable = false)
	public Integer getTipo() {
		return tipo;
	}

	public void setTipo(Integer tipo) {
		this.tipo = tipo;
	}

}
