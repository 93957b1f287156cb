/*
 * Maps an NF-e/NFC-e document to the nf_nfe table, extending the generic electronic message
 * entity, and turns its XML into the matching version-specific binding. Both newMeXml variants
 * choose a binding from the schema version, from a version string or from the runtime type of an
 * XmlObject, and give it this entity as owner. Properties marked Transient read or write the
 * linked binding from getMeXml and require isXmlLinked to be true. The model code is kept in step
 * by setModelo, setCodModelo and setXmlVigente, with a blank value falling back to the NF-e value.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.INFe;
import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.nfe1_10.entidade.xbean.ENFeXbean_1_10;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.nfe2.entidade.xbean.ENFeXbean_2_00;
import br.com.zenmeren.nfe3.entidade.xbean.ENFeXbean_3_00;
import br.com.zenmeren.nfe3_10.entidade.xbean.ENFeXbean_3_10;
import br.com.zenmeren.nfe4_00.entidade.xbean.ENFeXbean_4_00;
import br.com.zenmeren.util.Args;
import br.inf.portalfiscal.nfe.NFeDocument;
import br.inf.portalfiscal.nfe.TNFe;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlObject;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.ForeignKey;

/**
 * NF-e/NFc-e genérica.
 * 
 * @see MODELO_ME
 */
@Entity
@Table(name = "nf_nfe")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@PrimaryKeyJoinColumn(name = "id_mensagem_eletronica")
public class ENFe extends EMensagemEletronicaPojo implements INFe {

	/**
	 * Captures the digits of the first mod element, allowing whitespace inside the tags, so "<mod>
	 * 65 </mod>" yields "65".
	 */
	private static final Pattern patternModelo = Pattern.compile("<mod>\\s*(\\d+)\\s*</mod>");

	private static final Logger LOG = Logger.getLogger(ENFe.class);
	private static final long serialVersionUID = 2947980166958689284L;
	/**
	 * The mapping annotations sit on the getters, so JPA uses property access and these fields
	 * only back those properties.
	 */
	private String xmlDpec;
	private String xmlRetornoDpec;
	private String obsContCarga;
	private String obsContRota;
	private String obsContCrossDocking;
	private String qRCode;
	private String idEstrangeiro;
	private Long numeroPedido;
	private String informacaoPedido;
	//se ficar nulo e algum codigo anterior tentar usar causa NPE
	//geralmente e preciso tratar nulo como NFe.
	private String codModelo = MODELO_ME.NFE.getValue();
	private String obsContEmbarque;

	/**
	 * All three constructors go through setModelo, so a model that is not NF-e or NFC-e is
	 * rejected at construction.
	 */
	public ENFe(MODELO_ME modelo) {
		Args.notNull(modelo, "modelo");
		this.setModelo(modelo);
	}

	public ENFe() {
		this.setModelo(MODELO_ME.NFE);
	}

	/**
	 * The string is resolved by MODELO_ME.fromString and then checked by setModelo like the other
	 * constructors.
	 */
	public ENFe(String modelo) {
		this.setModelo(MODELO_ME.fromString(modelo));
	}

	/**
	 * Narrows the inherited list to the NF-e lot type; the mapping declares ENFeLoteNFePojo as the
	 * target, which keeps the unchecked cast consistent with what is loaded.
	 */
	@Override
	@OneToMany(mappedBy = "mensagemEletronica", targetEntity = ENFeLoteNFePojo.class, cascade = { CascadeType.ALL })
	public List<ENFeLoteNFePojo> getListLoteMensagemEletronica() {
		return (List<ENFeLoteNFePojo>) this.listLoteMensagemEletronica;
	}

	/**
	 * Same narrowing for the current lot, stored through the id_lote_me_vigente column.
	 */
	@Override
	@ManyToOne(targetEntity = ENFeLoteNFePojo.class, cascade = { CascadeType.ALL })
	@JoinColumn(name = "id_lote_me_vigente")
	@ForeignKey(name = "fkc17f4aa61a982e1d")
	public ENFeLoteNFePojo getLoteMeVigente() {
		return (ENFeLoteNFePojo) this.loteMeVigente;
	}

	@Override
	public MensagemEletronicaXmlNfe newMeXml(String versao, String xml) throws XbeanParseException {
		// The version string is resolved for this entity's model and the ENVIO operation; if it
		// matches nothing, the preferred send version for the model is used instead.
		VERSAO_ME versaome = VERSAO_ME.from(versao, this.getModelo(), OPERACAO.ENVIO);
		if (versaome == null)
			versaome = DFeUtil.getVersaoPreferida(this.getModelo(), OPERACAO.ENVIO);
		// NF-e and NFC-e share the 3.00, 3.10 and 4.00 bindings, so the case picks both the
		// binding class and the model passed to it; 1.10 and 2.00 take no model argument.
		switch (versaome) {
		case NFE_1_10:
			return ENFeXbean_1_10.newInstance(xml, this);
		case NFE_2_00:
			return ENFeXbean_2_00.newInstance(xml, this);
		case NFE_3_00:
			return ENFeXbean_3_00.newInstance(MODELO_ME.NFE, xml, this);
		case NFE_3_10:
			return ENFeXbean_3_10.newInstance(MODELO_ME.NFE, xml, this);
		case NFE_4_00:
			return ENFeXbean_4_00.newInstance(MODELO_ME.NFE, xml, this);
		case NFCE_3_00:
			return ENFeXbean_3_00.newInstance(MODELO_ME.NFCE, xml, this);
		case NFCE_3_10:
			return ENFeXbean_3_10.newInstance(MODELO_ME.NFCE, xml, this);
		case NFCE_4_00:
			return ENFeXbean_4_00.newInstance(MODELO_ME.NFCE, xml, this);
		default:
			// Reached for any resolved version without a binding case here.
			throw new NotImplementedException(new StringBuilder("Nao implementado para versao: ").append(versaome).toString());
		}
	}

	@Override
	public MensagemEletronicaXmlNfe newMeXml(XmlObject nfe) {
		// The concrete class is logged before dispatch; a null argument fails here with a
		// NullPointerException.
		LOG.debug(new StringBuilder("XmlObject do tipo ").append(nfe.getClass().getName()).toString());
		// Each schema version is tested first as a full document and then as a bare TNFe, using
		// the binding classes of that version's package.
		if (nfe instanceof NFeDocument) {
			return ENFeXbean_1_10.newInstance((NFeDocument) nfe, this);
		} else if (nfe instanceof TNFe) {
			return ENFeXbean_1_10.newInstance((TNFe) nfe, this);
		} else if (nfe instanceof br.inf.portalfiscal.nfe2_00.NFeDocument) {
			return ENFeXbean_2_00.newInstance((br.inf.portalfiscal.nfe2_00.NFeDocument) nfe, this);
		} else if (nfe instanceof br.inf.portalfiscal.nfe2_00.TNFe) {
			return ENFeXbean_2_00.newInstance((br.inf.portalfiscal.nfe2_00.TNFe) nfe, this);
		} else if (nfe instanceof br.inf.portalfiscal.nfe3_00.NFeDocument) {
			br.inf.portalfiscal.nfe3_00.NFeDocument nfeDoc = (br.inf.portalfiscal.nfe3_00.NFeDocument) nfe;
			// From 3.00 on, the model code is read from ide/mod inside the XML instead of being
			// fixed, so one binding class serves both NF-e and NFC-e.
			String codMod = nfeDoc.getNFe().getInfNFe().getIde().getMod().toString();
			return ENFeXbean_3_00.newInstance(codMod, nfeDoc, this);
		} else if (nfe instanceof br.inf.portalfiscal.nfe3_00.TNFe) {
			br.inf.portalfiscal.nfe3_00.TNFe tnfe = (br.inf.portalfiscal.nfe3_00.TNFe) nfe;
			String codMod = tnfe.getInfNFe().getIde().getMod().toString();
			return ENFeXbean_3_00.newInstance(codMod, tnfe, this);
		} else if (nfe instanceof br.inf.portalfiscal.nfe3_10.NFeDocument) {
			br.inf.portalfiscal.nfe3_10.NFeDocument nfeDoc = (br.inf.portalfiscal.nfe3_10.NFeDocument) nfe;
			String codMod = nfeDoc.getNFe().getInfNFe().getIde().getMod().toString();
			return ENFeXbean_3_10.newInstance(codMod, nfeDoc, this);
		} else if (nfe instanceof br.inf.portalfiscal.nfe3_10.TNFe) {
			br.inf.portalfiscal.nfe3_10.TNFe tnfe = (br.inf.portalfiscal.nfe3_10.TNFe) nfe;
			String codMod = tnfe.getInfNFe().getIde().getMod().toString();
			return ENFeXbean_3_10.newInstance(codMod, tnfe, this);
		} else if (nfe instanceof br.inf.portalfiscal.nfe4_00.NFeDocument) {
			br.inf.portalfiscal.nfe4_00.NFeDocument nfeDoc = (br.inf.portalfiscal.nfe4_00.NFeDocument) nfe;
			String codMod = nfeDoc.getNFe().getInfNFe().getIde().getMod().toString();
			return ENFeXbean_4_00.newInstance(codMod, nfeDoc, this);
		} else if (nfe instanceof br.inf.portalfiscal.nfe4_00.TNFe) {
			br.inf.portalfiscal.nfe4_00.TNFe tnfe = (br.inf.portalfiscal.nfe4_00.TNFe) nfe;
			String codMod = tnfe.getInfNFe().getIde().getMod().toString();
			return ENFeXbean_4_00.newInstance(codMod, tnfe, this);
		} else {
			throw new IllegalArgumentException(new StringBuilder("XmlObject nao reconhecido: ").append(nfe.getClass().getName()).toString());
		}
	}

	@Override
	public void setModelo(MODELO_ME modelo) {
		// Only models for which isNfeNfce is true are accepted; the stored value is the model's
		// getValue string.
		if (!modelo.isNfeNfce()) {
			throw new IllegalArgumentException(new StringBuilder("NF-e/NFC-e nao pode ser de modelo ").append(modelo.getCodigoModelo()).toString());
		}
		setCodModelo(modelo.getValue());
	}

	@Transient
	public Double getValorICMS() {
		// Links the entity to its XML for the read and then restores the previous linked flag, so
		// callers need not link first.
		boolean xmlLinkedAnterior = this.isXmlLinked();
		this.ligarAoXml(true);
		String icms = this.getMeXml().getValorIcms();
		this.setXmlLinked(xmlLinkedAnterior);
		// A null or non-numeric ICMS text gives 0.0; for example "12.50" gives 12.5.
		return NumberUtils.toDouble(icms, 0.0);
	}

	@Override
	@Transient
	public String getCFOP() {
		// Unlike getValorICMS, this and the getters below do not link on their own and throw
		// unless the XML is already linked.
		if (!isXmlLinked())
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		return getMeXml().getCFOP();
	}

	@Transient
	public String getValorIcmsST() {
		if (!isXmlLinked())
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		return getMeXml().getValorIcmsST();
	}

	@Deprecated
	@Transient
	public String getValorTotalNF() {
		if (!isXmlLinked())
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		// Casts to the 1.10 binding, so it only succeeds when the linked XML was bound with that
		// version.
		return ((ENFeXbean_1_10) getMeXml()).getValorTotalNF();
	}

	@Lob
	@Column(name = "xml_dpec")
	public String getXmlDpec() {
		return xmlDpec;
	}

	public void setXmlDpec(String xmlDpec) {
		this.xmlDpec = xmlDpec;
	}

	@Lob
	@Column(name = "xml_retorno_dpec")
	public String getXmlRetornoDpec() {
		return xmlRetornoDpec;
	}

	public void setXmlRetornoDpec(String xmlRetornoDpec) {
		this.xmlRetornoDpec = xmlRetornoDpec;
	}

	@Override
	@Transient
	public Date getDataHoraEntradaContingencia() {
		if (!isXmlLinked()) {
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		}
		return getMeXml().getDataHoraEntradaContingencia();
	}

	@Override
	@Transient
	public String getJustificativa() {
		if (!isXmlLinked()) {
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		}
		return getMeXml().getJustificativa();
	}

	@Override
	public void setDataHoraEntradaContingencia(Date data) {
		if (!isXmlLinked()) {
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		}
		getMeXml().setDataHoraEntradaContingencia(data);
		// After the binding is changed, xmlModificado is called with the current emission type;
		// setJustificativa below follows the same order.
		xmlModificado(getTipoEmissao());
	}

	@Override
	public void setJustificativa(String justificativa) {
		if (!isXmlLinked()) {
			throw new IllegalStateException("Metodo somente disponivel com xmllink.");
		}
		getMeXml().setJustificativa(justificativa);
		xmlModificado(getTipoEmissao());
	}

	@Column(name = "obscont_carga", length = 60)
	public String getObsContCarga() {
		return obsContCarga;
	}

	public void setObsContCarga(String obsContCarga) {
		this.obsContCarga = obsContCarga;
	}

	@Column(name = "obscont_rota", length = 60)
	public String getObsContRota() {
		return obsContRota;
	}

	public void setObsContRota(String obsContRota) {
		this.obsContRota = obsContRota;
	}

	@Column(name = "obscont_crossdocking", length = 60)
	public String getObsContCrossDocking() {
		return obsContCrossDocking;
	}

	public void setObsContCrossDocking(String obsContCrossDocking) {
		this.obsContCrossDocking = obsContCrossDocking;
	}

	@Column(name = "obscont_embarque", length = 60)
	public String getObsContEmbarque() {
		return obsContEmbarque;
	}

	public void setObsContEmbarque(String obsContEmbarque) {
		this.obsContEmbarque = obsContEmbarque;
	}

	@Override
	@Column(name = "qrcode", length = 500)
	public String getQRCode() {
		return qRCode;
	}

	public void setQRCode(String qRCode) {
		this.qRCode = qRCode;
	}

	@Override
	@Column(name = "id_estrangeiro", length = 20)
	public String getIdEstrangeiro() {
		// When linked, the field is refreshed from the XML for the 3.00 and 3.10 bindings; for
		// other bindings, or when unlinked, the stored value is returned.
		if (this.isXmlLinked()) {
			if (this.getMeXml() instanceof ENFeXbean_3_00)
				idEstrangeiro = ((ENFeXbean_3_00) getMeXml()).getIdEstrangeiro();
			else if (this.getMeXml() instanceof ENFeXbean_3_10)
				idEstrangeiro = ((ENFeXbean_3_10) getMeXml()).getIdEstrangeiro();
		}
		return idEstrangeiro;
	}

	public void setIdEstrangeiro(String idEstrangeiro) {
		// The field is always updated, and the XML is also updated when linked to a 3.00 or 3.10
		// binding.
		this.idEstrangeiro = idEstrangeiro;
		if (this.isXmlLinked()) {
			if (this.getMeXml() instanceof ENFeXbean_3_00)
				((ENFeXbean_3_00) this.getMeXml()).setIdEstrangeiro(idEstrangeiro);
			else if (this.getMeXml() instanceof ENFeXbean_3_10)
				((ENFeXbean_3_10) this.getMeXml()).setIdEstrangeiro(idEstrangeiro);
		}
	}

	@Column(name = "numero_pedido")
	public Long getNumeroPedido() {
		return numeroPedido;
	}

	public void setNumeroPedido(Long numeroPedido) {
		this.numeroPedido = numeroPedido;
	}

	@Column(name = "informacao_pedido")
	public String getInformacaoPedido() {
		return informacaoPedido;
	}

	public void setInformacaoPedido(String informacaoPedido) {
		this.informacaoPedido = informacaoPedido;
	}

	@Override
	@Transient
	public String getIDDestinatario() {
		// A non-blank foreign id takes precedence over the inherited recipient id; calling
		// getIdEstrangeiro first also refreshes the field from the linked XML.
		if (StringUtils.isBlank(getIdEstrangeiro()))
			return super.getIDDestinatario();
		else
			return idEstrangeiro;
	}

	@Override
	@Column(name = "cod_modelo", length = 5)
	public String getCodModelo() {
		// A blank stored code, such as one loaded as null from the database, is replaced with the
		// NF-e value and written back, so callers never see it blank.
		if (StringUtils.isBlank(this.codModelo))
			this.codModelo = MODELO_ME.NFE.getValue();
		return codModelo;
	}

	public void setCodModelo(String codModelo) {
		// Blank input falls back to the NF-e value; other values are stored without being checked
		// against MODELO_ME.
		if (StringUtils.isBlank(codModelo))
			codModelo = MODELO_ME.NFE.getValue();
		this.codModelo = codModelo;
	}

	@Override
	public void setXmlVigente(String xmlVigente) {
		// The model code is taken from the XML before it is stored, so cod_modelo follows the
		// document. This path uses setCodModelo and skips the isNfeNfce check of setModelo; with
		// no mod element the code is left unchanged.
		Matcher matcherModelo = patternModelo.matcher(xmlVigente);
		if (matcherModelo.find())
			setCodModelo(matcherModelo.group(1));
		super.setXmlVigente(xmlVigente);
	}

	@Override
	@Transient
	public MensagemEletronicaXmlNfe getMeXml() {
		// Narrows the base binding to the NF-e type; both overloads assume the base class created
		// it through newMeXml.
		return (MensagemEletronicaXmlNfe) super.getMeXml();
	}

	@Override
	@Transient
	public MensagemEletronicaXmlNfe getMeXml(String p_versao) {
		return (MensagemEletronicaXmlNfe) super.getMeXml(p_versao);
	}

	@Override
	@Transient
	public Set<String> getChavesAcessoNFesReferenciadas() {
		// Returns null rather than an empty set, so callers must check for null before iterating.
		return null;
	}

}
