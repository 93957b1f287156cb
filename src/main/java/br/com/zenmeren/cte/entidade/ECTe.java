/*
 * Persists a CT-e as a JPA entity in table ct_cte, joined to the parent message row through
 * id_mensagem_eletronica, and answers its field queries either from a linked, parsed XML wrapper
 * or from its own mapped fields. The object getters and the razão social getters check
 * isXmlLinked(): when linked, the value comes from getMeXml(), otherwise from fields filled by the
 * setters. newMeXml builds the version-specific xbean wrapper, picked from a version string or
 * from the concrete XmlObject type. For each party, setting a non-null CPF object clears the CNPJ
 * object and the reverse. Contingency and justification accessors work only on a linked XML and
 * throw IllegalStateException otherwise.
 */
package br.com.zenmeren.cte.entidade;

import br.com.zenmeren.cte1_02.entidade.xbean.ECTeXbean_1_02;
import br.com.zenmeren.cte1_04.entidade.xbean.ECTeXbean_1_04;
import br.com.zenmeren.cte2_00.entidade.xbean.ECTeXbean_2_00;
import br.com.zenmeren.cte3_00.entidade.xbean.ECTeXbean_3_00;
import br.com.zenmeren.cte4_00.entidade.xbean.ECteXbean_4_00;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.ICTe;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte.CTeDocument;
import br.inf.portalfiscal.cte.TCTe;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlObject;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Entidade que representa um CTE.
 * 
 */
@Entity
@Table(name = "ct_cte")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@PrimaryKeyJoinColumn(name = "id_mensagem_eletronica")
public class ECTe extends EMensagemEletronicaPojo implements ICTe {

	private static final long serialVersionUID = 3772387020457744945L;
	
	/**
	 * Fallback values for the party names, returned only when no XML is linked.
	 */
	private String razaoSocialRem;
	private String razaoSocialExped;
	private String razaoSocialReceb;
	private String razaoSocialTomador;

	/**
	 * Each party keeps CPF/CNPJ objects plus unmasked String copies; the String copies are what
	 * the mapped columns read first.
	 */
	private UCpfCnpj cpfTomador;
	private UCpfCnpj cnpjTomador;
	private String cpfTomadorString;
	private String cnpjTomadorString;
	private UCpfCnpj cpfReceb;
	private UCpfCnpj cnpjReceb;
	private String cpfRecebString;
	private String cnpjRecebString;

	private UCpfCnpj cpfRem;
	private UCpfCnpj cnpjRem;
	private String cpfRemString;
	private String cnpjRemString;
	private UCpfCnpj cpfExped;
	private UCpfCnpj cnpjExped;
	private String cpfExpedString;
	private String cnpjExpedString;

	/**
	 * UF values are not mapped directly; they reach the database through the *Sigla getters below.
	 */
	private UF ufEmitenteServico;
	private UF ufInicioServico;

	private String municipioEmitente;
	private String municipioInicio;
	
	@Override
	@OneToMany(mappedBy = "mensagemEletronica", targetEntity = ECTeLoteCTe.class, cascade = CascadeType.ALL)
	public List<ECTeLoteCTe> getListLoteMensagemEletronica() {
		// Unchecked cast of the inherited list; each row is an ECTeLoteCTe owned by its
		// mensagemEletronica side, and cascade ALL carries persist and remove to those rows.
		return (List<ECTeLoteCTe>) this.listLoteMensagemEletronica;
	}
	
	@Override
	@ManyToOne(targetEntity = ECTeLoteCTe.class, cascade = CascadeType.ALL)
	@JoinColumn(name = "id_lote_me_vigente")
	public ECTeLoteCTe getLoteMeVigente() {
		return (ECTeLoteCTe) this.loteMeVigente;
	}

	@Override
	public MensagemEletronicaXmlCte newMeXml(String versao, String xml)
			throws XbeanParseException {
		// The declared version is tried first; only when it maps to no CT-e send version is the
		// version read from the XML text itself.
		VERSAO_ME versaome = VERSAO_ME.from(versao, MODELO_ME.CTE, OPERACAO.ENVIO);
		if (versaome == null) {
			versaome = VERSAO_ME.from(extraiVersaoConteudo(xml),
					MODELO_ME.CTE, OPERACAO.ENVIO);
		}

		// If both lookups give null, switching on the null enum throws NullPointerException before
		// any case runs.
		switch (versaome) {
		// Versions 1.02 and 1.03 share the 1.02 wrapper.
		case CTE_1_02:
		case CTE_1_03:
			return ECTeXbean_1_02.newInstance(xml, this);
		case CTE_1_04:
			return ECTeXbean_1_04.newInstance(xml, this);
		case CTE_2_00:
			return ECTeXbean_2_00.newInstance(xml, this);
		case CTE_3_00:
			return ECTeXbean_3_00.newInstance(xml, this);
		case CTE_4_00:
			return ECteXbean_4_00.newInstance(xml, this);			
		}
		// Reached by any VERSAO_ME constant that has no case above.
		throw new NotImplementedException("Nao implementado para versao: "
				+ versaome);
	}
	
	/**
	 * Takes the first versao="d.d" attribute in the text: for versao="3.00" the match is
	 * versao="3.00", removing versao= and the quotes leaves 3.00. With no match, such as
	 * versao="4", the whole content is returned unchanged.
	 */
	protected String extraiVersaoConteudo(String conteudo) {
		Pattern pattern = Pattern.compile("versao=\"(\\d+\\.\\d+)\"");
		Matcher matcher = pattern.matcher(conteudo);
		if (matcher.find()) {
			return StringUtils.remove(matcher.group(), "versao=").replaceAll("\"",
					"");
		} else {
			return conteudo;
		}
	}

	@Override
	public MensagemEletronicaXmlCte newMeXml(XmlObject cte) {
		// The unqualified CTeDocument and TCTe imports go to the 1.02 wrapper. For 2.00, 3.00 and
		// 4.00 only a TCTe is recognised, so their document types fall through to the exception. A
		// null argument matches no branch and throws NullPointerException at getClass().
		if (cte instanceof CTeDocument) {
			return ECTeXbean_1_02.newInstance((CTeDocument) cte, this);
		} else if (cte instanceof TCTe) {
			return ECTeXbean_1_02.newInstance((TCTe) cte, this);
		} else if (cte instanceof br.inf.portalfiscal.cte1_04.CTeDocument) {
			return ECTeXbean_1_04.newInstance((br.inf.portalfiscal.cte1_04.CTeDocument) cte, this);
		} else if (cte instanceof br.inf.portalfiscal.cte1_04.TCTe) {
			return ECTeXbean_1_04.newInstance((br.inf.portalfiscal.cte1_04.TCTe) cte, this);
		} else if (cte instanceof br.inf.portalfiscal.cte2_00.TCTe) {
			return ECTeXbean_2_00.newInstance((br.inf.portalfiscal.cte2_00.TCTe) cte, this);
		} else if (cte instanceof br.inf.portalfiscal.cte3_00.TCTe) {
			return ECTeXbean_3_00.newInstance((br.inf.portalfiscal.cte3_00.TCTe) cte, this);
		} else if (cte instanceof br.inf.portalfiscal.cte4_00.TCTe) {
			return ECteXbean_4_00.newInstance((br.inf.portalfiscal.cte4_00.TCTe) cte, this);
		}
		throw new IllegalArgumentException("XmlObject nao reconhecido: "
				+ cte.getClass().getName());
	}

	@Override
	@Transient
	public MODELO_ME getModelo() {
		return MODELO_ME.CTE;
	}

	/**
	 * Nothing is stored, because getModelo always answers CTE; this only rejects other models. A
	 * null argument passes the != test and then throws NullPointerException at getCodigoModelo().
	 */
	@Override
	public void setModelo(MODELO_ME modelo) {
		if (modelo != MODELO_ME.CTE) {
			throw new IllegalArgumentException("CTE nao pode ser de modelo "
					+ modelo.getCodigoModelo());
		}
	}

	@Override
	@Transient
	public String getCFOP() {
		// CFOP has no stored fallback field, so it needs the linked XML.
		if (!isXmlLinked())
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		return getMeXml().getCFOP();
	}

	@Column(name="razao_social_remetente")
	public String getRazaoSocialRem() {
		// When linked, the XML value wins even if setRazaoSocialRem was called.
		return (isXmlLinked() ? getMeXml().getRazaoSocialRem() : this.razaoSocialRem);
	}

	/**
	 * Keeps CPF and CNPJ of the recebedor exclusive on the object fields only. cnpjRecebString is
	 * left as is, and it still wins in its getter.
	 */
	public void setCpfReceb(UCpfCnpj cpfReceb) {
		this.cpfReceb = cpfReceb;
		if (cpfReceb != null)
			this.cnpjReceb = null;
	}

	/**
	 * Parses the text into UCpfCnpj and stores its getNoMask() form, then sets the object. Blank
	 * or null input clears both the String and the object.
	 */
	public void setCpfRecebString(String cpfRecebString) {
		if (StringUtils.isNotBlank(cpfRecebString)) {
			UCpfCnpj cpf = new UCpfCnpj(cpfRecebString);
			this.cpfRecebString = cpf.getNoMask();
			setCpfReceb(cpf);
		} else {
			this.cpfRecebString = null;
			setCpfReceb(null);
		}
	}

	public void setCnpjReceb(UCpfCnpj cnpjReceb) {
		this.cnpjReceb = cnpjReceb;
		if (cnpjReceb != null)
			this.cpfReceb = null;
	}

	public void setCnpjRecebString(String cnpjRecebString) {
		if (StringUtils.isNotBlank(cnpjRecebString)) {
			UCpfCnpj cnpj = new UCpfCnpj(cnpjRecebString);
			this.cnpjRecebString = cnpj.getNoMask();
			setCnpjReceb(cnpj);
		} else {
			this.cnpjRecebString = null;
			setCnpjReceb(null);
		}
	}

	@Transient
	public UCpfCnpj getCpfReceb() {
		return (isXmlLinked() ? getMeXml().getCpfReceb() : this.cpfReceb);
	}

	@Transient
	public UCpfCnpj getCnpjReceb() {
		return (isXmlLinked() ? getMeXml().getCnpjReceb() : this.cnpjReceb);
	}

	@Column(name="cpf_recebedor")
	public String getCpfRecebString() {
		// The stored String takes priority even when the XML is linked. Otherwise the value is
		// derived from getCpfReceb(), which may read the XML; that getter is called twice.
		return (this.cpfRecebString != null ? this.cpfRecebString
				: (getCpfReceb() != null ? getCpfReceb().getNoMask() : null));
	}

	@Column(name="cnpj_recebedor")
	public String getCnpjRecebString() {
		return (this.cnpjRecebString != null ? this.cnpjRecebString
				: (getCnpjReceb() != null ? getCnpjReceb().getNoMask() : null));
	}

	@Column(name="razao_social_expedidor")
	public String getRazaoSocialExped() {
		return (isXmlLinked() ? getMeXml().getRazaoSocialExped() : this.razaoSocialExped);
	}

	/**
	 * Same CPF/CNPJ exclusion as the recebedor, applied to the tomador.
	 */
	public void setCpfTomador(UCpfCnpj cpfTomador) {
		this.cpfTomador = cpfTomador;
		if (cpfTomador != null)
			this.cnpjTomador = null;
	}

	/**
	 * Same normalising rule as setCpfRecebString: unmasked text or null for blank input.
	 */
	public void setCpfTomadorString(String cpfTomadorString) {
		if (StringUtils.isNotBlank(cpfTomadorString)) {
			UCpfCnpj cpf = new UCpfCnpj(cpfTomadorString);
			this.cpfTomadorString = cpf.getNoMask();
			setCpfTomador(cpf);
		} else {
			this.cpfTomadorString = null;
			setCpfTomador(null);
		}
	}

	public void setCnpjTomador(UCpfCnpj cnpjTomador) {
		this.cnpjTomador = cnpjTomador;
		if (cnpjTomador != null)
			this.cpfTomador = null;
	}

	public void setCnpjTomadorString(String cnpjTomadorString) {
		if (StringUtils.isNotBlank(cnpjTomadorString)) {
			UCpfCnpj cnpj = new UCpfCnpj(cnpjTomadorString);
			this.cnpjTomadorString = cnpj.getNoMask();
			setCnpjTomador(cnpj);
		} else {
			this.cnpjTomadorString = null;
			setCnpjTomador(null);
		}
	}

	@Transient
	public UCpfCnpj getCpfTomador() {
		return (isXmlLinked() ? getMeXml().getCpfTomador() : this.cpfTomador);
	}

	@Transient
	public UCpfCnpj getCnpjTomador() {
		return (isXmlLinked() ? getMeXml().getCnpjTomador() : this.cnpjTomador);
	}

	/**
	 * The tomador columns are sized 11 and 14, matching unmasked CPF and CNPJ lengths; the other
	 * parties' columns declare no length.
	 */
	@Column(name="cpf_tomador", length=11)
	public String getCpfTomadorString() {
		return (this.cpfTomadorString != null ? this.cpfTomadorString
				: (getCpfTomador() != null ? getCpfTomador().getNoMask() : null));
	}

	@Column(name="cnpj_tomador", length=14)
	public String getCnpjTomadorString() {
		return (this.cnpjTomadorString != null ? this.cnpjTomadorString
				: (getCnpjTomador() != null ? getCnpjTomador().getNoMask() : null));
	}

	/**
	 * Remetente version of the CPF/CNPJ exclusion.
	 */
	public void setCpfRem(UCpfCnpj cpfRem) {
		this.cpfRem = cpfRem;
		if (cpfRem != null)
			this.cnpjRem = null;
	}

	/**
	 * Normalises to getNoMask() form; blank input clears both the String and the object.
	 */
	public void setCpfRemString(String cpfRemString) {
		if (StringUtils.isNotBlank(cpfRemString)) {
			UCpfCnpj cpf = new UCpfCnpj(cpfRemString);
			this.cpfRemString = cpf.getNoMask();
			setCpfRem(cpf);
		} else {
			this.cpfRemString = null;
			setCpfRem(null);
		}
	}

	public void setCnpjRem(UCpfCnpj cnpjRem) {
		this.cnpjRem = cnpjRem;
		if (cnpjRem != null)
			this.cpfRem = null;
	}

	public void setCnpjRemString(String cnpjRemString) {
		if (StringUtils.isNotBlank(cnpjRemString)) {
			UCpfCnpj cnpj = new UCpfCnpj(cnpjRemString);
			this.cnpjRemString = cnpj.getNoMask();
			setCnpjRem(cnpj);
		} else {
			this.cnpjRemString = null;
			setCnpjRem(null);
		}
	}

	@Transient
	public UCpfCnpj getCpfRem() {
		return (isXmlLinked() ? getMeXml().getCpfRem() : this.cpfRem);
	}

	@Transient
	public UCpfCnpj getCnpjRem() {
		return (isXmlLinked() ? getMeXml().getCnpjRem() : this.cnpjRem);
	}

	@Column(name="cpf_remetente")
	public String getCpfRemString() {
		// Stored String first, else derived from the object or XML value.
		return (this.cpfRemString != null ? this.cpfRemString
				: (getCpfRem() != null ? getCpfRem().getNoMask() : null));
	}

	@Column(name="cnpj_remetente")
	public String getCnpjRemString() {
		return (this.cnpjRemString != null ? this.cnpjRemString
				: (getCnpjRem() != null ? getCnpjRem().getNoMask() : null));
	}

	@Column(name="razao_social_recebedor")
	public String getRazaoSocialReceb() {
		// The linked XML takes priority over razaoSocialReceb.
		return (isXmlLinked() ? getMeXml().getRazaoSocialReceb()
				: this.razaoSocialReceb);
	}

	@Column(name="razao_social_tomador")
	public String getRazaoSocialTomador() {
		return (isXmlLinked() ? getMeXml().getRazaoSocialTomador()
				: this.razaoSocialTomador);
	}

	/**
	 * Expedidor version of the CPF/CNPJ exclusion.
	 */
	public void setCpfExped(UCpfCnpj cpfExped) {
		this.cpfExped = cpfExped;
		if (cpfExped != null)
			this.cnpjExped = null;
	}

	/**
	 * Normalises to getNoMask() form; blank input clears both the String and the object.
	 */
	public void setCpfExpedString(String cpfExpedString) {
		if (StringUtils.isNotBlank(cpfExpedString)) {
			UCpfCnpj cpf = new UCpfCnpj(cpfExpedString);
			this.cpfExpedString = cpf.getNoMask();
			setCpfExped(cpf);
		} else {
			this.cpfExpedString = null;
			setCpfExped(null);
		}
	}

	public void setCnpjExped(UCpfCnpj cnpjExped) {
		this.cnpjExped = cnpjExped;
		if (cnpjExped != null)
			this.cpfExped = null;
	}

	public void setCnpjExpedString(String cnpjExpedString) {
		if (StringUtils.isNotBlank(cnpjExpedString)) {
			UCpfCnpj cnpj = new UCpfCnpj(cnpjExpedString);
			this.cnpjExpedString = cnpj.getNoMask();
			setCnpjExped(cnpj);
		} else {
			this.cnpjExpedString = null;
			setCnpjExped(null);
		}
	}

	@Transient
	public UCpfCnpj getCpfExped() {
		return (isXmlLinked() ? getMeXml().getCpfExped() : this.cpfExped);
	}

	@Transient
	public UCpfCnpj getCnpjExped() {
		return (isXmlLinked() ? getMeXml().getCnpjExped() : this.cnpjExped);
	}

	@Column(name="cpf_expedidor")
	public String getCpfExpedString() {
		// Stored String first, else derived from the object or XML value.
		return (this.cpfExpedString != null ? this.cpfExpedString
				: (getCpfExped() != null ? getCpfExped().getNoMask() : null));
	}

	@Column(name="cnpj_expedidor")
	public String getCnpjExpedString() {
		return (this.cnpjExpedString != null ? this.cnpjExpedString
				: (getCnpjExped() != null ? getCnpjExped().getNoMask() : null));
	}

	@Transient
	public UF getUfInicioServico() {
		return (isXmlLinked() ? getMeXml().getUfInicioServico()
				: this.ufInicioServico);
	}

	/**
	 * The column is declared non-nullable, but this returns null when no UF is known. A UF must be
	 * set, or the XML linked, before saving.
	 */
	@Column(name="uf_inicio_servico", nullable=false)
	public String getUfInicioServicoSigla() {
		UF uf = getUfInicioServico();
		return (uf == null ? null : uf.getSigla());
	}

	/**
	 * Blank text clears the UF; anything else is resolved through UF.fromSigla.
	 */
	public void setUfInicioServicoSigla(String uf) {
		if (StringUtils.isBlank(uf)) {
			setUfInicioServico(null);
		} else {
			setUfInicioServico(UF.fromSigla(uf));
		}
	}

	@Transient
	public UF getUfEmitenteServico() {
		return (isXmlLinked() ? getMeXml().getUfEmitenteServico()
				: this.ufEmitenteServico);
	}

	/**
	 * Same non-nullable column rule as the service start UF.
	 */
	@Column(name="uf_emitente_servico", nullable=false)
	public String getUfEmitenteServicoSigla() {
		UF uf = getUfEmitenteServico();
		return (uf == null ? null : uf.getSigla());
	}

	/**
	 * Blank text clears the UF; anything else is resolved through UF.fromSigla.
	 */
	public void setUfEmitenteServicoSigla(String uf) {
		if (StringUtils.isBlank(uf)) {
			setUfEmitenteServico(null);
		} else {
			setUfEmitenteServico(UF.fromSigla(uf));
		}
	}

	@Column(name="municipio_emitente", nullable=false)
	public String getMunicipioEmitente() {
		// On a linked XML the emitente municipality comes from getMunicipio(), not from a getter
		// with the emitente name.
		return (isXmlLinked() ? getMeXml().getMunicipio() : this.municipioEmitente);
	}

	@Column(name="municipio_inicio", nullable=false)
	public String getMunicipioInicio() {
		// The column is declared non-nullable and falls back to the field when no XML is linked.
		return (isXmlLinked() ? getMeXml().getMunicipioInicio() : this.municipioInicio);
	}
	
	/*
	 * Setters de atributos buscados no xml, usados quando nao se tem o xml.
	 */

	public void setRazaoSocialRem(String razaoSocialRem) {
		this.razaoSocialRem = razaoSocialRem;
	}

	public void setRazaoSocialExped(String razaoSocialExped) {
		this.razaoSocialExped = razaoSocialExped;
	}

	public void setRazaoSocialReceb(String razaoSocialReceb) {
		this.razaoSocialReceb = razaoSocialReceb;
	}

	/**
	 * Only the fallback field changes; while the XML is linked the getter keeps reading the XML.
	 */
	public void setUfInicioServico(UF ufInicioServico) {
		this.ufInicioServico = ufInicioServico;
	}

	public void setMunicipioInicio(String municipioInicio) {
		this.municipioInicio = municipioInicio;
	}

	public void setUfEmitenteServico(UF ufEmitenteServico) {
		this.ufEmitenteServico = ufEmitenteServico;
	}

	public void setMunicipioEmitente(String municipioEmitente) {
		this.municipioEmitente = municipioEmitente;
	}

	public void setRazaoSocialTomador(String razaoSocialTomador) {
		this.razaoSocialTomador = razaoSocialTomador;
	}
	
	@Override
	@Transient
	public Date getDataHoraEntradaContingencia() {
		// There is no stored fallback; the value exists only inside the linked XML.
		if (!isXmlLinked())
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		return getMeXml().getDataHoraEntradaContingencia();
	}

	@Override
	@Transient
	public String getJustificativa() {
		// There is no stored fallback; the value exists only inside the linked XML.
		if (!isXmlLinked())
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		return getMeXml().getJustificativa();
	}

	@Override
	public void setDataHoraEntradaContingencia(Date data) {
		// The XML is changed first, and then xmlModificado is told of it with the current emission
		// type. Skipping that call would leave the change unannounced to the code that reacts to
		// XML edits.
		if (!isXmlLinked())
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		getMeXml().setDataHoraEntradaContingencia(data);
		xmlModificado(getTipoEmissao());
	}

	@Override
	public void setJustificativa(String justificativa) {
		if (!isXmlLinked())
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		// Same write-then-notify order as setDataHoraEntradaContingencia.
		getMeXml().setJustificativa(justificativa);
		xmlModificado(getTipoEmissao());
	}
	
	@Override
	@Transient
	public String getCodModelo() {
		// Always the CTE model value, since getModelo is fixed.
		return getModelo().getValue();
	}
	
	@Override
	@Transient
	public MensagemEletronicaXmlCte getMeXml() {
		// Narrows the inherited wrapper to the CT-e type; the wrapper is expected to come from
		// newMeXml, which returns MensagemEletronicaXmlCte.
		return(MensagemEletronicaXmlCte)super.getMeXml();
	}
	
	@Override
	public MensagemEletronicaXmlCte getMeXml(String p_versao) {
		// Same narrowing cast for the wrapper of a given version.
		return(MensagemEletronicaXmlCte)super.getMeXml(p_versao);	
	}

}
