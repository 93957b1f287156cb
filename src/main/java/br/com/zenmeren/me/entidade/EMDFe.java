/*
 * Persists a manifest-type electronic message as a Hibernate entity in table md_mdfe, joined to
 * its parent row by id_mensagem_eletronica. Each summary getter returns the value from the parsed
 * XML when one is linked (isXmlLinked), and otherwise returns the field Hibernate loaded or a
 * setter stored. Enum-valued properties are transient and reach their columns through integer or
 * two-letter adapter getters and setters. The newMeXml overloads choose a 1.00 or 3.00 xbean
 * wrapper by version string or by XmlObject type. Observation entries are parsed from the custom
 * XML into a cached list of single-entry maps.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.OPERACAO;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.mdfe_1_00.entidade.xbean.EMDFeXbean_1_00;
import br.com.zenmeren.mdfe_3_00.entidade.xbean.EMDFeXbean_3_00;
import br.com.zenmeren.me.IMDFe;
import br.com.zenmeren.nfe.util.DFeUtil;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.xmlcustom.ConteudoCustomizadoDocument;
import br.com.zenmeren.xmlcustom.TListaObsCont;
import br.inf.portalfiscal.mdfe.MDFeDocument;
import br.inf.portalfiscal.mdfe.TMDFe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "md_mdfe")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@PrimaryKeyJoinColumn(name = "id_mensagem_eletronica")
public class EMDFe extends EMensagemEletronicaPojo implements IMDFe {

	private static final long serialVersionUID = -8466185643654010826L;
	private static final Logger LOG = Logger.getLogger(EMDFe.class);

	/**
	 * These fields are read only while no XML is linked, because every matching getter prefers the
	 * linked document.
	 */
	private MODAL modal;
	private UF ufCarregamento;
	private UF ufDescarregamento;
	private Integer qtdeNF;
	private Integer qtdeNFe;
	private Integer qtdeCT;
	private Integer qtdeCTe;
	private Double pesoTotal;

	/**
	 * Cache for getObsCont, where null means not yet parsed; each entry is a map with one key,
	 * xCampo, mapped to its xTexto.
	 */
	private List<Map<String, String>> obsCont;

	@SuppressWarnings("unchecked")
	@Override
	@OneToMany(mappedBy = "mensagemEletronica", targetEntity = EMDFeLoteMDFe.class, cascade = CascadeType.ALL)
	public List<EMDFeLoteMDFe> getListLoteMensagemEletronica() {
		// Mapping annotations sit on getters, so Hibernate uses property access; the inherited
		// list is cast to the lote subtype declared in targetEntity.
		return (List<EMDFeLoteMDFe>) listLoteMensagemEletronica;
	}

	@Override
	@ManyToOne(targetEntity = EMDFeLoteMDFe.class, cascade = CascadeType.ALL)
	@JoinColumn(name = "id_lote_me_vigente")
	public EMDFeLoteMDFe getLoteMeVigente() {
		return (EMDFeLoteMDFe) loteMeVigente;
	}
	
	@Override
	@Transient
	public MODAL getModal() {
		// While XML is linked, setModal does not change what this returns, and on flush
		// getModalInt writes the XML's modal, not the field.
		return isXmlLinked() ? getMeXml().getModal() : this.modal;
	}

	@Column(name = "modal", nullable = false)
	public Integer getModalInt() {
		// Stored as the modal's numeric code; gives null when no modal is set, although the column
		// is declared non-null.
		final MODAL obj = getModal();
		return obj != null ? obj.getCodModal() : null;
	}

	@Override
	@Column(name = "peso_total", nullable = false)
	public Double getPesoTotal() {
		return isXmlLinked() ? getMeXml().getPesoTotal() : this.pesoTotal;
	}

	@Override
	@Column(name = "qtde_ct")
	public Integer getQtdeCT() {
		return isXmlLinked() ? getMeXml().getQtdeCT() : this.qtdeCT;
	}

	@Override
	@Column(name = "qtde_cte")
	public Integer getQtdeCTe() {
		return isXmlLinked() ? getMeXml().getQtdeCTe() : this.qtdeCTe;
	}

	@Override
	@Column(name = "qtde_nf")
	public Integer getQtdeNF() {
		return isXmlLinked() ? getMeXml().getQtdeNF() : this.qtdeNF;
	}

	@Override
	@Column(name = "qtde_nfe")
	public Integer getQtdeNFe() {
		return isXmlLinked() ? getMeXml().getQtdeNFe() : this.qtdeNFe;
	}

	@Override
	@Transient
	public UF getUfCarregamento() {
		return isXmlLinked() ? getMeXml().getUfCarregamento() : this.ufCarregamento;
	}

	@Column(name = "uf_carregamento", length = 2, nullable = false)
	public String getUfCarregamentoSigla() {
		final UF uf = getUfCarregamento();
		return uf != null ? uf.getSigla() : null;
	}

	@Override
	@Transient
	public UF getUfDescarregamento() {
		return isXmlLinked() ? getMeXml().getUfDescarregamento() : this.ufDescarregamento;
	}

	@Column(name = "uf_descarregamento", length = 2, nullable = false)
	public String getUfDescarregamentoSigla() {
		final UF uf = getUfDescarregamento();
		return uf != null ? uf.getSigla() : null;
	}

	public void setModal(final MODAL modal) {
		this.modal = modal;
	}

	public void setModalInt(final Integer modalInt) {
		// A null code clears the modal; any other value is resolved through MODAL.fromCodModal.
		if (modalInt != null) {
			setModal(MODAL.fromCodModal(modalInt));
		} else {
			setModal(null);
		}
	}

	public void setPesoTotal(final Double pesoTotal) {
		this.pesoTotal = pesoTotal;
	}

	public void setQtdeCT(final Integer qtdeCT) {
		this.qtdeCT = qtdeCT;
	}

	public void setQtdeCTe(final Integer qtdeCTe) {
		this.qtdeCTe = qtdeCTe;
	}

	public void setQtdeNF(final Integer qtdeNF) {
		this.qtdeNF = qtdeNF;
	}

	public void setQtdeNFe(final Integer qtdeNFe) {
		this.qtdeNFe = qtdeNFe;
	}

	public void setUfCarregamento(final UF ufCarregamento) {
		this.ufCarregamento = ufCarregamento;
	}

	public void setUfCarregamentoSigla(final String ufCarregamentoSigla) {
		// Null, empty or whitespace-only input such as " " clears the UF instead of being passed
		// to UF.fromSigla.
		if (StringUtils.isNotBlank(ufCarregamentoSigla)) {
			setUfCarregamento(UF.fromSigla(ufCarregamentoSigla));
		} else {
			setUfCarregamento(null);
		}
	}

	public void setUfDescarregamento(final UF ufDescarregamento) {
		this.ufDescarregamento = ufDescarregamento;
	}

	public void setUfDescarregamentoSigla(final String ufDescarregamentoSigla) {
		if (StringUtils.isNotBlank(ufDescarregamentoSigla)) {
			setUfDescarregamento(UF.fromSigla(ufDescarregamentoSigla));
		} else {
			setUfDescarregamento(null);
		}
	}

	@Override
	public void setModelo(final MODELO_ME modelo) {
		// Only checks the model: an MDFe model is accepted but not stored, since getModelo is
		// fixed, and a null argument throws NullPointerException on isMdfe.
		if (!modelo.isMdfe()) {
			throw new IllegalArgumentException("MDFE nao pode ser de modelo " + modelo.getCodigoModelo());
		}
	}

	@Override
	@Transient
	public String getCodModelo() {
		// The result never varies, because getModelo always returns MODELO_ME.MDFE.
		return getModelo().getValue();
	}

	@Override
	@Transient
	public MODELO_ME getModelo() {
		return MODELO_ME.MDFE;
	}

	@Override
	public MensagemEletronicaXmlMdfe newMeXml(final String versao, final String xml) throws XbeanParseException {
		// Resolves the version for the send operation; for example, a string that VERSAO_ME.from
		// cannot match gives null and falls back to DFeUtil's preferred send version.
		VERSAO_ME versaome = VERSAO_ME.from(versao, MODELO_ME.MDFE, OPERACAO.ENVIO);
		if (versaome == null) {
			// versao desconhecida: usa a versao preferida de envio
			versaome = DFeUtil.getVersaoPreferida(MODELO_ME.MDFE, OPERACAO.ENVIO);
		}
		// Only the 1.00 and 3.00 wrappers exist; any other resolved version throws
		// NotImplementedException.
		switch (versaome) {
		case MDFE_1_00:
			return EMDFeXbean_1_00.newInstance(xml, this);
		case MDFE_3_00:
			return EMDFeXbean_3_00.newInstance(xml, this);

		default:
			throw new NotImplementedException("Nao implementado para versao: " + versaome);
		}
	}

	@Override
	public MensagemEletronicaXmlMdfe newMeXml(final XmlObject xml) {
		// MDFeDocument and the 1.00 TMDFe are routed to the 1.00 wrapper, the 3.00 TMDFe to the
		// 3.00 wrapper, and any other type throws.
		if (xml instanceof MDFeDocument) {
			return EMDFeXbean_1_00.newInstance((MDFeDocument) xml, this);
		} else if (xml instanceof TMDFe) {
			return EMDFeXbean_1_00.newInstance((TMDFe) xml, this);
		} else if (xml instanceof br.inf.portalfiscal.mdfe3_00.TMDFe) {
			return EMDFeXbean_3_00.newInstance((br.inf.portalfiscal.mdfe3_00.TMDFe) xml, this);
		}
		throw new IllegalArgumentException("XmlObject nao reconhecido: " + xml.getClass().getName());
	}

	@Override
	@Transient
	public String getObsCont(String xCampo) {
		// Parses lazily on the first lookup; a failed parse leaves an empty list rather than null,
		// so later calls do not parse again.
		if (obsCont == null) {
			preencherObsContAPartirDoXmlCustomizado();
		}
		if (obsCont != null && obsCont.size() > 0) {
			// Searches linearly, returning the first entry whose key equals xCampo, or null if
			// there is none or if xCampo is null.
			for (Map<String, String> obsContTemp : obsCont) {
				Set<String> keys = obsContTemp.keySet();
				for (String key : keys) {
					if (key.equals(xCampo)) {
						return obsContTemp.get(key);
					}
				}
			}
		}
		return null;
	}
	
	@Override
	@Transient
	public List<Map<String, String>> getObsContList() {
		// Parses again on every call and replaces the cached list that getObsCont reads.
		return preencherObsContAPartirDoXmlCustomizado();
	}
	
	/**
	 * Método utilizado para pegar o XmlCustomizado e preencher a Lista de ObsCont
	 */
	private List<Map<String, String>> preencherObsContAPartirDoXmlCustomizado() {
		// The list is reset before parsing, so a missing custom XML or a parse failure yields an
		// empty list and discards earlier entries.
		obsCont = new ArrayList<Map<String, String>>();
		String xmlCustom = getXmlConteudoCustomizado();
		if (xmlCustom != null) {
			ConteudoCustomizadoDocument custom;
			try {
				custom = ConteudoCustomizadoDocument.Factory.parse(xmlCustom);
			} catch (XmlException e) {
				LOG.error("Houve uma falha ao parsear o XML customizado: ", e);
				return obsCont;
			}
			ConteudoCustomizadoDocument.ConteudoCustomizado cCustom = custom.getConteudoCustomizado();
			// The ObsCont list may be absent from the custom content; the handler below ignores
			// null.
			TListaObsCont listaObsCont = cCustom.getListaObsCont();
			tratarListaObsContXmlCustomizado(listaObsCont);
		}
		return obsCont;
	}
	
	/**
	 * Método utilizado para tratar uma lista de observação adicional obtida por um documento customizado
	 * @param listaObsCont - lista de observação adicional
	 */
	private void tratarListaObsContXmlCustomizado(TListaObsCont listaObsCont) {
		if (listaObsCont != null) {
			TListaObsCont.ObsCont[] obsContArray = listaObsCont.getObsContArray();
			if (obsContArray != null && obsContArray.length > 0) {
				for (TListaObsCont.ObsCont obs : obsContArray) {
					final Map<String, String> map = new HashMap<String, String>();
					// Each entry becomes its own map, so a repeated xCampo adds another entry and
					// getObsCont returns the first one found.
					map.put(obs.getXCampo(), obs.getXTexto());
					obsCont.add(map);
				}
			}
		}
	}

	@Transient
	public List<Map<String, String>> getCidadesDescarregamento() {
		// Reads the stored normal XML as a 1.00 MDFeDocument and returns one code-to-name map per
		// unloading municipality, in document order.
		final String xml = getXmlNormalStringPersistent();
		try {
			final List<Map<String, String>> cidades = new ArrayList<Map<String, String>>();
			final MDFeDocument doc = MDFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(MDFeDocument.type));
			final TMDFe.InfMDFe.InfDoc.InfMunDescarga[] munDescargaArray = doc.getMDFe().getInfMDFe().getInfDoc().getInfMunDescargaArray();
			for (final TMDFe.InfMDFe.InfDoc.InfMunDescarga infMunDescarga : munDescargaArray) {
				final Map<String, String> cidade = new HashMap<String, String>();
				cidade.put(infMunDescarga.getCMunDescarga(), infMunDescarga.getXMunDescarga());
				cidades.add(cidade);
			}
			return cidades;
		} catch (XmlException e) {
			// After logging the parse error, the method falls through and returns an immutable
			// empty list.
			LOG.error(e.getMessage(), e);
		}
		return Collections.emptyList();
	}

	@Override
	@Transient
	public MensagemEletronicaXmlMdfe getMeXml() {
		// Narrows the parent's XML object to the MDFe type that the summary getters above read
		// from.
		return (MensagemEletronicaXmlMdfe) super.getMeXml();
	}

}
