/*
 * Wraps one NF-e 3.00 XMLBeans tree (an NFeDocument and the TNFe inside it) as the ENFe entity, so
 * that every getter and setter reads or writes the matching infNFe element directly on that shared
 * tree. The factory methods either parse an XML string or adopt an existing TNFe or NFeDocument,
 * and all later edits land in the tree that the XML builders serialize. getXml, montarXmlLote and
 * montarProc turn the tree into the plain note, the enviNFe batch and the nfeProc built with the
 * persisted message's lot data. montarLoteFromProc and montarLoteFromProcCanc go the other way and
 * build a new ELoteNFe lot from a received proc XML.
 */
package br.com.zenmeren.nfe3.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFe;
import br.com.zenmeren.me.entidade.ENFeLoteNFePojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlNfe;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.model.xml.wrapper.support.DataRecebimentoSetterUtil;
import br.com.zenmeren.nfe.danfe.Duplicata;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.nfe3_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_00.NFeDocument;
import br.inf.portalfiscal.nfe3_00.NfeProcDocument;
import br.inf.portalfiscal.nfe3_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe3_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_00.TAmb;
import br.inf.portalfiscal.nfe3_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe3_00.TEndereco;
import br.inf.portalfiscal.nfe3_00.TEnviNFe;
import br.inf.portalfiscal.nfe3_00.TNFe;
import br.inf.portalfiscal.nfe3_00.TNfeProc;
import br.inf.portalfiscal.nfe3_00.TProtNFe;
import br.inf.portalfiscal.nfe3_00.TRetCancNFe;
import br.inf.portalfiscal.nfe3_00.TRetConsReciNFe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

/**
 * Entity over an NF-e 3.00 document; most accessors assume tNFe is non-null, so isValid tells
 * whether the instance can be used at all.
 */
public class ENFeXbean_3_00 extends ENFe implements MensagemEletronicaXmlNfe {
	private static final long serialVersionUID = 1210358174992455270L;

	private static Logger log = Logger.getLogger(ENFeXbean_3_00.class);

	/**
	 * Always read back from nfeDoc, so edits made through it show up in the document that getXml
	 * and montarXmlLote serialize.
	 */
	private final TNFe tNFe;
	private final NFeDocument nfeDoc;
	/**
	 * Persisted message whose current lot, status, digest, key and environment are read only by
	 * montarRetConsReci.
	 */
	private final EMensagemEletronicaPojo eme;

	/**
	 * A blank or null xml yields a null document, which leaves tNFe null and makes isValid false;
	 * parse errors surface as XmlException, which newInstance wraps.
	 */
	private ENFeXbean_3_00(MODELO_ME modelo, String xml, EMensagemEletronicaPojo eme) throws XmlException {
		this(modelo,
				StringUtils.isNotBlank(xml) ? NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type)) : null, eme);
	}

	/**
	 * After setNFe the field is taken back through nfeDoc.getNFe(), so tNFe points into the new
	 * document rather than at the argument.
	 */
	private ENFeXbean_3_00(MODELO_ME modelo, TNFe tNFe, EMensagemEletronicaPojo eme) {
		super(modelo);
		log.trace("Construindo ENFeXBean2 com tNFe e eme...");
		this.eme = eme;
		this.nfeDoc = NFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(NFeDocument.type));
		this.nfeDoc.setNFe(tNFe);
		this.tNFe = this.nfeDoc.getNFe();
	}

	private ENFeXbean_3_00(MODELO_ME modelo, NFeDocument nfeDoc, EMensagemEletronicaPojo eme) {
		super(modelo);
		log.trace("Construindo ENFeXBean3 com nfeDoc e eme...");
		this.nfeDoc = nfeDoc;
		this.eme = eme;
		// A null document is accepted and leaves tNFe null.
		this.tNFe = nfeDoc != null ? nfeDoc.getNFe() : null;
	}

	/**
	 * Converts the XMLBeans parse failure into the project's XbeanParseException, so callers never
	 * see XmlException.
	 */
	public static ENFeXbean_3_00 newInstance(MODELO_ME modelo, String xml, EMensagemEletronicaPojo eme) throws XbeanParseException {
		try {
			return new ENFeXbean_3_00(modelo, xml, eme);
		} catch (XmlException e) {
			throw new XbeanParseException(e);
		}
	}

	public static ENFeXbean_3_00 newInstance(MODELO_ME modelo, TNFe tNFe, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_3_00(modelo, tNFe, eme);
	}

	/**
	 * Same as the MODELO_ME overload, with the model resolved from its code string by
	 * MODELO_ME.fromString.
	 */
	public static ENFeXbean_3_00 newInstance(String codMod, TNFe tNFe, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_3_00(MODELO_ME.fromString(codMod), tNFe, eme);
	}

	public static ENFeXbean_3_00 newInstance(MODELO_ME modelo, NFeDocument nfeDoc, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_3_00(modelo, nfeDoc, eme);
	}

	public static ENFeXbean_3_00 newInstance(String codMod, NFeDocument nfeDoc, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_3_00(MODELO_ME.fromString(codMod), nfeDoc, eme);
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		// The key is rebuilt from the current infNFe fields on every call, so it follows any
		// setter that changed them.
		return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(this.tNFe), this.getVersaoMe());
	}

	@Override
	public void setChaveAcesso(ChaveAcesso chave) {
		TNFe.InfNFe inf = this.tNFe.getInfNFe();
		// Keeps Id, cNF and cDV consistent with the given key: Id is "NFe" followed by the
		// unmasked key, and cNF and cDV are taken from the key.
		inf.setId(new StringBuilder("NFe").append(chave.getNoMask()).toString());
		inf.getIde().setCNF(chave.getCodigoNumerico());
		inf.getIde().setCDV(chave.getDv());
	}

	@Override
	public UCpfCnpj getCnpjDest() {
		if (this.tNFe.getInfNFe().getDest() != null) {
			String cnpj = this.tNFe.getInfNFe().getDest().getCNPJ();
			// Only a non-blank CNPJ of exactly 14 characters after trimming is returned; a
			// destination identified by CPF or foreign id gives null here.
			return !StringUtils.isBlank(cnpj) && cnpj.trim().length() == 14 ? new UCpfCnpj(cnpj.trim()) : null;
		} else {
			return null;
		}
	}

	@Override
	public String getCFOP() {
		// Collects distinct CFOPs over every item; two items with 5102 and one with 6102 give
		// "5102, 6102" (or reversed, since HashSet order is not fixed) once the brackets of
		// Set.toString are stripped.
		if (this.tNFe.getInfNFe().getDetArray() != null && this.tNFe.getInfNFe().getDetArray().length > 0) {
			Set<String> cfops = new HashSet<>();
			TNFe.InfNFe.Det[] detArray = this.tNFe.getInfNFe().getDetArray();
			int length = detArray.length;

			for(int i = 0; i < length; ++i) {
				TNFe.InfNFe.Det det = detArray[i];
				cfops.add(det.getProd().getCFOP().toString());
			}

			return cfops.toString().replaceAll("\\[|\\]", "");
		} else {
			return this.tNFe.getInfNFe().getDetArray(0).getProd().getCFOP().toString();
		}
	}

	@Override
	public UCpfCnpj getCpfDest() {
		if (this.tNFe.getInfNFe().getDest() != null) {
			// Unlike getCnpjDest, the CPF is wrapped as-is, with no trim or length check.
			return this.tNFe.getInfNFe().getDest().getCPF() == null ? null : new UCpfCnpj(this.tNFe.getInfNFe().getDest().getCPF());
		} else {
			return null;
		}
	}

	@Override
	public Date getDataEmissao() {
		// dhEmi is stored with its UTC offset, so it is parsed with Data.parseDataWithTimezone.
		return Data.parseDataWithTimezone(this.tNFe.getInfNFe().getIde().getDhEmi());
	}

	@Override
	public Integer getNumrDocumentoFiscal() {
		// nNF is stored as text; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException, as in getSerie.
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getNNF());
	}

	@Override
	public Integer getSerie() {
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getSerie());
	}

	@Override
	public void setCnpjDest(UCpfCnpj cnpjDest) {
		// Creates the dest element on first use, then clears any CPF so that only the CNPJ
		// identifies the destination; setCpfDest does the reverse.
		if (this.tNFe.getInfNFe().getDest() == null) {
			this.tNFe.getInfNFe().addNewDest();
		}

		TNFe.InfNFe.Dest dest = this.tNFe.getInfNFe().getDest();
		if (dest.isSetCPF()) {
			dest.unsetCPF();
		}
		dest.setCNPJ(cnpjDest.getNoMask());
	}

	@Override
	public void setCpfDest(UCpfCnpj cpfDest) {
		if (this.tNFe.getInfNFe().getDest() == null) {
			this.tNFe.getInfNFe().addNewDest();
		}

		TNFe.InfNFe.Dest dest = this.tNFe.getInfNFe().getDest();
		if (dest.isSetCNPJ()) {
			dest.unsetCNPJ();
		}
		dest.setCPF(cpfDest.getNoMask());
	}

	@Override
	public void setDataEmissao(Date dataEmissao) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dataEmissao);
		// The date, time and timezone are written to dhEmi; the Calendar built above is not used afterwards.
		this.tNFe.getInfNFe().getIde().setDhEmi(Data.formatarDataWithTimezone(dataEmissao));
	}

	@Override
	public void setNumrDocumentoFiscal(Integer numrDocFiscal) {
		this.tNFe.getInfNFe().getIde().setNNF(numrDocFiscal.toString());
	}

	@Override
	public void setSerie(Integer serie) {
		this.tNFe.getInfNFe().getIde().setSerie(serie.toString());
	}

	@Override
	public UF getUfReceptora() {
		// cUF holds the numeric IBGE state code, mapped through UF.fromCodigo; setUfReceptora
		// writes it back from getCodIbgeString.
		return UF.fromCodigo(this.tNFe.getInfNFe().getIde().getCUF().toString());
	}

	@Override
	public void setUfReceptora(UF uf) {
		this.tNFe.getInfNFe().getIde().setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		TAmb.Enum tamb = this.tNFe.getInfNFe().getIde().getTpAmb();
		// A missing tpAmb gives null instead of failing in fromValue.
		return tamb != null ? TIPO_AMBIENTE.fromValue(tamb.toString()) : null;
	}

	@Override
	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		this.tNFe.getInfNFe().getIde().setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
	}

	@Override
	public UCpfCnpj getCnpjEmit() {
		TNFe.InfNFe.Emit emit = this.tNFe.getInfNFe().getEmit();
		// CNPJ takes precedence over CPF; an emitter with neither gives null.
		if (emit.isSetCNPJ()) {
			return new UCpfCnpj(emit.getCNPJ());
		} else {
			return emit.isSetCPF() ? new UCpfCnpj(emit.getCPF()) : null;
		}
	}

	@Override
	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		TNFe.InfNFe.Emit emit = this.tNFe.getInfNFe().getEmit();
		// The emitter becomes CNPJ-identified; a present CPF is unset.
		emit.setCNPJ(cnpjEmit.getNoMask());
		if (emit.isSetCPF()) {
			emit.unsetCPF();
		}
	}

	@Override
	public String getRazaoSocialDest() {
		return this.tNFe.getInfNFe().getDest() != null ? this.tNFe.getInfNFe().getDest().getXNome() : null;
	}

	@Override
	public String getIdEstrangeiro() {
		return this.tNFe.getInfNFe().getDest() != null ? this.tNFe.getInfNFe().getDest().getIdEstrangeiro() : null;
	}

	/**
	 * True for a destination with a foreign id or a CPF; a CNPJ-only destination or no destination
	 * at all gives false.
	 */
	public boolean isConsumidorFinal() {
		return this.getIdEstrangeiro() != null || this.getCpfDest() != null;
	}

	public boolean isExtrangeiro() {
		return this.getIdEstrangeiro() != null ? true : false;
	}

	@Override
	public String getRazaoSocialEmit() {
		return this.tNFe.getInfNFe().getEmit().getXNome();
	}

	@Override
	public void setRazaoSocialDest(String razaoSocialDest) {
		// A null name is ignored rather than creating an empty dest element; a non-null name is
		// trimmed before storing.
		if (razaoSocialDest != null) {
			if (this.tNFe.getInfNFe().getDest() == null) {
				this.tNFe.getInfNFe().addNewDest();
			}

			this.tNFe.getInfNFe().getDest().setXNome(razaoSocialDest.trim());
		}
	}

	@Override
	public void setRazaoSocialEmit(String razaoSocialEmit) {
		// The emitter name and, below, the municipality are required: null throws
		// IllegalArgumentException, and other values are trimmed.
		if (razaoSocialEmit == null) {
			throw new IllegalArgumentException(razaoSocialEmit);
		} else {
			this.tNFe.getInfNFe().getEmit().setXNome(razaoSocialEmit.trim());
		}
	}

	@Override
	public String getMunicipio() {
		return this.tNFe.getInfNFe().getEmit().getEnderEmit().getXMun();
	}

	@Override
	public void setMunicipio(String municipio) {
		if (municipio == null) {
			throw new IllegalArgumentException(municipio);
		} else {
			this.tNFe.getInfNFe().getEmit().getEnderEmit().setXMun(municipio.trim());
		}
	}

	@Override
	public String getDigestValue() {
		SignatureType sig = this.tNFe.getSignature();
		// An unsigned note has no Signature element, so null is returned; otherwise the digest
		// comes from SignedInfo/Reference.
		if (sig == null) {
			return null;
		} else {
			return XmlBeanUtil.getDigestValue(sig.getSignedInfo().getReference().getDigestValue());
		}
	}

	@Override
	public void setDigestValue(String digestValue) {
		// Always throws: the digest only comes from the signature, read by getDigestValue.
		throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
	}

	@Override
	public String getXmlContingenciaString() {
		// A note of type SEFAZ_NORMAL is serialized with tpEmis 9; any other type keeps its own
		// tpEmis in the output.
		if (this.getTipoEmissao() == TIPO_EMISSAO.SEFAZ_NORMAL) {
			return this.getXml(TNFe.InfNFe.Ide.TpEmis.X_9);
		} else {
			return this.getXml(this.tNFe.getInfNFe().getIde().getTpEmis());
		}
	}

	@Override
	public String getXmlNormalString() {
		TNFe.InfNFe.Ide.TpEmis.Enum tp = this.tNFe.getInfNFe().getIde().getTpEmis();
		// Only tpEmis 1 and 3 are kept; any other value, such as 9, is written as 1 in the
		// returned XML.
		if (tp != TNFe.InfNFe.Ide.TpEmis.X_1 && tp != TNFe.InfNFe.Ide.TpEmis.X_3) {
			tp = TNFe.InfNFe.Ide.TpEmis.X_1;
		}

		return this.getXml(tp);
	}

	// Serializes the document with the given tpEmis, restoring the original value afterwards
	private String getXml(final TNFe.InfNFe.Ide.TpEmis.Enum tpEmisNovo) {
		// The swap is made on the shared tree, so it must be undone after serializing.
		TNFe.InfNFe.Ide ide = this.tNFe.getInfNFe().getIde();
		final TNFe.InfNFe.Ide.TpEmis.Enum tpEmis = ide.getTpEmis();

		ide.setTpEmis(tpEmisNovo);

		String xml = XmlBeanUtil.xmlText(this.nfeDoc);
		// Putting the old value back keeps getTipoEmissao and later serializations unaffected by
		// the temporary tpEmis.
		ide.setTpEmis(tpEmis);

		return xml;
	}

	@Override
	public TIPO_EMISSAO getTipoEmissao() {
		try {
			// A missing element along the chain, such as an absent tpEmis, raises
			// NullPointerException, which is logged with the entity id and turned into null.
			return TIPO_EMISSAO.fromValue(this.tNFe.getInfNFe().getIde().getTpEmis().toString(), this.getModelo());
		} catch (NullPointerException e) {
			log.error(new StringBuilder("Nao foi possivel obter o tipo de emissao da entidade: ").append(this.getId()).toString());
			return null;
		}
	}

	@Override
	public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
		this.tNFe.getInfNFe().getIde().setTpEmis(TNFe.InfNFe.Ide.TpEmis.Enum.forString(tipoEmissao.getValueString()));
	}

	@Override
	public NFeDocument getXmlObject() {
		return this.nfeDoc;
	}

	@Override
	public TNFe getTDFeXmlObject() {
		return this.tNFe;
	}

	@Override
	public String getVersao() {
		return this.tNFe.getInfNFe().getVersao();
	}

	@Override
	public String getEnderecoDestUmaLinha() {
		if (this.tNFe.getInfNFe().getDest() != null) {
			return XmlBeanUtil.getEnderecoUmaLinha(this.tNFe.getInfNFe().getDest().getEnderDest());
		} else {
			return null;
		}
	}

	@Override
	public String getTelefoneDest() {
		if (this.tNFe.getInfNFe().getDest() != null) {
			TEndereco ender = this.tNFe.getInfNFe().getDest().getEnderDest();
			// fone is optional in the address; an unset value gives null.
			if (!ender.isSetFone()) {
				return null;
			} else {
				return ender.getFone();
			}
		} else {
			return null;
		}
	}

	@Override
	public boolean isValid() {
		// False after building from blank XML or from a null document.
		return this.tNFe != null && this.nfeDoc != null;
	}

	@Override
	public String getInscricaoEstadualEmit() {
		return this.tNFe.getInfNFe().getEmit().getIE();
	}

	@Override
	public String getValorIcms() {
		return this.tNFe.getInfNFe().getTotal().getICMSTot().getVICMS();
	}

	@Override
	public String getValorIcmsST() {
		return this.tNFe.getInfNFe().getTotal().getICMSTot().getVST();
	}

	@Override
	public Double getValorTotal() {
		// vNF is parsed to Double; getValorTotalNF returns the same value as raw text.
		return Double.parseDouble(this.tNFe.getInfNFe().getTotal().getICMSTot().getVNF());
	}

	@Override
	@Deprecated
	public String getValorTotalNF() {
		return this.tNFe.getInfNFe().getTotal().getICMSTot().getVNF();
	}

	@Override
	public String getObsCont(String xCampo) {
		// Returns the text of the first ObsCont whose xCampo matches case-insensitively; no
		// infAdic, no entries or no match all give null.
		if (this.tNFe.getInfNFe().isSetInfAdic()) {
			TNFe.InfNFe.InfAdic adic = this.tNFe.getInfNFe().getInfAdic();
			if (adic.getObsContArray() != null && adic.getObsContArray().length > 0) {
				TNFe.InfNFe.InfAdic.ObsCont[] conts = adic.getObsContArray();
				TNFe.InfNFe.InfAdic.ObsCont[] obsConts = conts;
				int length = conts.length;

				for(int i = 0; i < length; ++i) {
					TNFe.InfNFe.InfAdic.ObsCont obs = obsConts[i];
					if (obs.getXCampo().equalsIgnoreCase(xCampo)) {
						return obs.getXTexto();
					}
				}

				return null;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public List<Map<String, String>> getObsContList() {
		// Each ObsCont becomes its own single-entry map, so repeated xCampo names stay as separate
		// entries; with none the list is empty, never null.
		List<Map<String, String>> lista = new ArrayList<>();
		if (this.tNFe.getInfNFe().isSetInfAdic()) {
			TNFe.InfNFe.InfAdic adic = this.tNFe.getInfNFe().getInfAdic();
			if (adic.getObsContArray() != null && adic.getObsContArray().length > 0) {
				TNFe.InfNFe.InfAdic.ObsCont[] conts = adic.getObsContArray();
				TNFe.InfNFe.InfAdic.ObsCont[] obsConts = conts;
				int length = conts.length;

				for(int i = 0; i < length; ++i) {
					TNFe.InfNFe.InfAdic.ObsCont obs = obsConts[i];
					Map<String, String> map = new HashMap<>();
					map.put(obs.getXCampo(), obs.getXTexto());
					lista.add(map);
				}

				return lista;
			} else {
				return lista;
			}
		} else {
			return lista;
		}
	}

	@Override
	public List<UCpfCnpj> getCnpjDestinatariosEmail() {
		// At most two entries: the destination CNPJ, or its CPF if it has none, and then the
		// carrier.
		ArrayList<UCpfCnpj> cnpjs = new ArrayList<>();
		UCpfCnpj dest = this.getCnpjDest();
		if (dest != null) {
			cnpjs.add(dest);
		} else {
			dest = this.getCpfDest();
			if (dest != null) {
				cnpjs.add(dest);
			}
		}

		TNFe.InfNFe.Transp transp = this.tNFe.getInfNFe().getTransp();
		if (transp.isSetTransporta()) {
			// The carrier CNPJ is added only when valid and different from the emitter's unmasked
			// CNPJ; when it is skipped, a valid carrier CPF is tried instead.
			if (transp.getTransporta().isSetCNPJ() && UCpfCnpj.isValidCNPJ(transp.getTransporta().getCNPJ())
					&& !transp.getTransporta().getCNPJ().equals(this.getCnpjEmit().getNoMask())) {
				cnpjs.add(new UCpfCnpj(transp.getTransporta().getCNPJ()));
			} else if (transp.getTransporta().isSetCPF() && UCpfCnpj.isValidCpf(transp.getTransporta().getCPF())) {
				cnpjs.add(new UCpfCnpj(transp.getTransporta().getCPF()));
			}
		}

		return cnpjs;
	}

	@Override
	public void setVersaoAplicativoProcessador(String versao) {
		this.tNFe.getInfNFe().getIde().setVerProc(versao);
	}

	@Override
	public Integer getCodigoMunicipioDest() {
		// Returns null without a destination; otherwise cMun is parsed to Integer.
		return this.tNFe.getInfNFe().getDest() != null ? Integer.parseInt(this.tNFe.getInfNFe().getDest().getEnderDest().getCMun()) : null;
	}

	@Override
	public Integer getCodigoMunicipioFG() {
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getCMunFG());
	}

	@Override
	public Integer getFinalidade() {
		// finNFe, like indPag and tpNF below, is an XMLBeans enum whose string form is parsed to
		// Integer.
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getFinNFe().toString());
	}

	@Override
	public Integer getFormaPagamento() {
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getIndPag().toString());
	}

	@Override
	public String getNaturezaOperacao() {
		return this.tNFe.getInfNFe().getIde().getNatOp();
	}

	@Override
	public Integer getTipoOperacao() {
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getTpNF().toString());
	}

	@Override
	public UF getUfDestinatario() {
		// The destination UF is stored as a state abbreviation, so fromSigla is used, unlike the
		// IBGE code in getUfReceptora.
		return this.tNFe.getInfNFe().getDest() != null ? UF.fromSigla(this.tNFe.getInfNFe().getDest().getEnderDest().getUF().toString()) : null;
	}

	@Override
	public String montarXmlLote(Long idLote) {
		// Defaults to asynchronous processing (indSinc 0).
		return this.montarXmlLote(idLote, false);
	}

	@Override
	public String montarXmlLote(Long idLote, boolean sincrono) {
		// Builds an enviNFe holding the note's versao, the lot id, indSinc 1 for synchronous or 0
		// otherwise, and this note as its only NFe.
		EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviNFeDocument.type));
		TEnviNFe envi = enviDoc.addNewEnviNFe();
		envi.setVersao(this.getVersao());
		envi.setIdLote(idLote.toString());
		envi.setIndSinc(sincrono ? TEnviNFe.IndSinc.X_1 : TEnviNFe.IndSinc.X_0);
		TNFe[] nfeArray = new TNFe[]{this.nfeDoc.getNFe()};
		envi.setNFeArray(nfeArray);
		// Adds the NF-e namespace declaration to each bare "<NFe>" tag in the serialized text.
		String xml = XmlBeanUtil.xmlText(enviDoc).replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		if (this.getTipoEmissao() != TIPO_EMISSAO.SEFAZ_NORMAL) {
			// For non-normal emission, whitespace, tabs and newlines right inside the first xJust
			// element are removed, so "<xJust>\n  reason\n</xJust>" becomes
			// "<xJust>reason</xJust>".
			xml = xml.replaceFirst("<xJust>[\\r\\n \\t]+", "<xJust>");
			xml = xml.replaceFirst("[\\r\\n \\t]+</xJust>", "</xJust>");
		}

		return xml;
	}

	/**
	 * Builds a retConsReciNFe from the message's current lot (getLoteMeVigente), with lot-level
	 * status, receipt, UF and environment, and a single protNFe carrying the message key, status,
	 * receipt time, digest and protocol number; optional values are skipped when null.
	 */
	private RetConsReciNFeDocument montarRetConsReci() {
		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
		TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();

		ELoteMensagemEletronicaPojo lme = this.eme.getLoteMeVigente();
		ELotePojo elote = lme.getLote();

		if (elote.getRetornoProcLote() != null) {
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}

		ret.setCUF(TCodUfIBGE.Enum.forString(this.eme.getUfReceptora().getCodIbgeString()));
		if (elote.getNumrRecibo() != null) {
			ret.setNRec(elote.getNumrRecibo().toString());
		}

		ret.setTpAmb(TAmb.Enum.forString(this.eme.getAmbiente().getValueString()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(this.eme.getVersao());

		TProtNFe prot = ret.addNewProtNFe();
		prot.setVersao(this.eme.getVersao());

		TProtNFe.InfProt inf = prot.addNewInfProt();
		inf.setChNFe(this.eme.getChaveAcessoString());

		if (lme.getRetornoProcessamentoSefaz() != null) {
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}

		if (elote.getDataHoraProcessamento() != null)
			DataRecebimentoSetterUtil.setDhRecebimento(inf, inf.getClass(), elote.getDataHoraProcessamento());

		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(this.eme.getDigestValue()));
		if (lme.getNProtAutorizacao() != null) {
			// A protocol number of 123 gives Id "ID123" and nProt "123".
			inf.setId(new StringBuilder("ID").append(lme.getNProtAutorizacao().toString()).toString());
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}

		inf.setTpAmb(TAmb.Enum.forString(this.eme.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());
		return retDoc;
	}

	private NfeProcDocument montarProcNfe(TProtNFe protnfe) {
		// A blank verAplic is set to "1" before the protocol is wrapped.
		if (StringUtils.isBlank(protnfe.getInfProt().getVerAplic())) {
			protnfe.getInfProt().setVerAplic("1");
		}

		NfeProcDocument procDoc = NfeProcDocument.Factory.newInstance();
		TNfeProc proc = procDoc.addNewNfeProc();
		// The nfeProc version follows the note's infNFe versao, with this note and the given
		// protocol attached.
		proc.setVersao(this.tNFe.getInfNFe().getVersao());
		proc.setNFe(this.tNFe);
		proc.setProtNFe(protnfe);
		return procDoc;
	}

	@Override
	public XmlObject montarProc() {
		// The synthetic return holds exactly one protNFe, created in montarRetConsReci, which is
		// the one placed in the proc.
		RetConsReciNFeDocument ret = this.montarRetConsReci();
		return this.montarProcNfe(ret.getRetConsReciNFe().getProtNFeArray(0));
	}

	@Override
	public String montarProcString() {
		return XmlBeanUtil.procToString(this.montarProc());
	}

	@Override
	public String getJustificativa() {
		return this.tNFe.getInfNFe().getIde().getXJust();
	}

	@Override
	public void setJustificativa(String justificativa) {
		// A blank justification removes xJust instead of writing an empty element; dhCont below is
		// handled the same way for null.
		if (StringUtils.isNotBlank(justificativa)) {
			this.tNFe.getInfNFe().getIde().setXJust(justificativa);
		} else if (this.tNFe.getInfNFe().getIde().isSetXJust()) {
			this.tNFe.getInfNFe().getIde().unsetXJust();
		}
	}

	@Override
	public Date getDataHoraEntradaContingencia() {
		String dh = this.tNFe.getInfNFe().getIde().getDhCont();
		if (StringUtils.isBlank(dh)) {
			return null;
		} else {
			// dhCont is parsed with the pattern yyyy-MM-dd'T'HH:mm:ssZ; blank or absent gives
			// null.
			return Data.toDate(dh, "yyyy-MM-dd'T'HH:mm:ssZ");
		}
	}

	@Override
	public void setDataHoraEntradaContingencia(Date dh) {
		if (dh != null) {
			this.tNFe.getInfNFe().getIde().setDhCont(Data.formatarDataWithTimezone(dh));
		} else if (this.tNFe.getInfNFe().getIde().isSetDhCont()) {
			this.tNFe.getInfNFe().getIde().unsetDhCont();
		}
	}

	@Override
	public ELotePojo montarLoteFromProc(String xml) throws ValidacaoException {
		NfeProcDocument proc;

		try {
			proc = NfeProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NfeProcDocument.type));
		} catch (XmlException e1) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

		TNFe tnfe = proc.getNfeProc().getNFe();
		ELoteNFe elote = new ELoteNFe(this.getModelo());
		elote.montar();

		List<ENFeLoteNFePojo> lmes = elote.getListLoteMensagemEletronica();
		// The ERP lot id is fixed at 1 for lots built from a proc.
		elote.setIdLoteERP(1L);

		ENFeLoteNFePojo lme = lmes.get(0);
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		// The parsed note is bound to the message before the key is read for the error and warning
		// texts below.
		eme.setXmlObject(tnfe);
		eme.ligarAoXml(true);

		TProtNFe.InfProt infProt = proc.getNfeProc().getProtNFe().getInfProt();

		// The status code must be set before getRetornoProcessamentoSefaz is read, because the
		// Mensagem is taken from it.
		lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
		elote.setVersaoAplicativoSefaz(infProt.getVerAplic());

		Mensagem cstat = lme.getRetornoProcessamentoSefaz();

		// Any status that is not an authorization throws ValidacaoException naming the key and
		// status; without nProt the lot is still returned, with a warning logged.
		if (!cstat.isAutorizacaoHomologada()) {
			String msg = String.format("O documento '%s' está com status diferente de autorizado: %s", eme.getChaveAcessoString(),
					cstat.getDescricao());
			throw new ValidacaoException(msg);
		} else {
			if (infProt.isSetNProt()) {
				lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt()));
			} else {
				log.warn(new StringBuilder("O numero do protocolo da ME nao veio no proc: ").append(eme.getChaveAcessoString()).toString());
			}
		}

		// dhRecbto is read as its raw lexical text and parsed without timezone; the same instant
		// fills all five send, processing and receipt timestamps.
		Date time = Data.parseDataXmlWithNoTimezone(infProt.xgetDhRecbto().getStringValue());

		elote.setDataHoraEnvio(time);
		elote.setDataHoraProcessamento(time);
		elote.setDataHoraProcessamentoLocal(time);
		elote.setDataHoraRecibo(time);
		elote.setDataHoraReciboLocal(time);
		eme.setXmlConteudoCustomizado("");
		eme.setTipoConteudoCustomizado("tpcustom-nfe-sefaz");
		return elote;
	}

	@Override
	public ELotePojo montarLoteFromProcCanc(String xml) throws ValidacaoException {
		ProcCancNFeDocument proc;

		try {
			proc = ProcCancNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(ProcCancNFeDocument.type));
		} catch (XmlException e1) {
			throw new RuntimeException(new StringBuilder("Erro inesperado: ").append(e1.getMessage()).toString(), e1);
		}

		TRetCancNFe.InfCanc infCanc = proc.getProcCancNFe().getRetCancNFe().getInfCanc();
		ELoteNFe elote = new ELoteNFe(this.getModelo());
		elote.montar();

		List<ENFeLoteNFePojo> lmes = elote.getListLoteMensagemEletronica();
		elote.setIdLoteERP(1L);

		ENFeLoteNFePojo lme = lmes.get(0);
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

		lme.setCodigoRetornoCancelamento(Integer.parseInt(infCanc.getCStat()));
		elote.setVersaoAplicativoSefaz(infCanc.getVerAplic());

		Mensagem cstat = lme.getRetornoCancelamento();

		// Only a homologated cancellation is accepted; any other status throws ValidacaoException.
		if (!cstat.isCancelamentoHomologado()) {
			String msg = String.format("O documento '%s' est\ufffd com status diferente de cancelamento homologado: %s", eme.getChaveAcessoString(),
					cstat.getDescricao());
			throw new ValidacaoException(msg);
		} else {
			if (infCanc.isSetNProt()) {
				lme.setNProtCancelamento(Long.parseLong(infCanc.getNProt()));
			} else {
				log.warn(new StringBuilder("O numero do protocolo da ME nao veio no proc: ").append(eme.getChaveAcessoString()).toString());
			}
		}

		// Here dhRecbto is converted with Data.asDate and sets both the cancellation send date and
		// the cancellation date.
		Date time = Data.asDate(infCanc.getDhRecbto());
		lme.setDataEnvioCancelamento(time);
		lme.setDataCancelamento(time);
		lme.setXmlCancelamentoString(xml);
		eme.setXmlConteudoCustomizado("");
		eme.setTipoConteudoCustomizado("tpcustom-nfe-sefaz");
		return elote;
	}

	@Override
	public String getEmailDest() {
		return this.tNFe.getInfNFe().getDest() != null ? this.tNFe.getInfNFe().getDest().getEmail() : null;
	}

	@Override
	public UF getUFEmitente() {
		return UF.fromSigla(this.tNFe.getInfNFe().getEmit().getEnderEmit().getUF().toString());
	}

	@Override
	public Integer getTpNF() {
		return Integer.valueOf(this.tNFe.getInfNFe().getIde().getTpNF().toString());
	}

	@Override
	public String getIeDest() {
		return this.tNFe.getInfNFe().getDest() != null ? this.tNFe.getInfNFe().getDest().getIE() : null;
	}

	@Override
	public String getRazaoSocialTransp() {
		TNFe.InfNFe.Transp.Transporta transporta = this.tNFe.getInfNFe().getTransp().getTransporta();
		// No carrier element gives null.
		return transporta == null ? null : transporta.getXNome();
	}

	@Override
	public UCpfCnpj getCpfCnpjTransp() {
		TNFe.InfNFe.Transp.Transporta transporta = this.tNFe.getInfNFe().getTransp().getTransporta();
		if (transporta == null) {
			return null;
		} else {
			String cnpj = null;
			if (transporta.isSetCNPJ()) {
				cnpj = transporta.getCNPJ();
			} else {
				if (!transporta.isSetCPF()) {
					return null;
				}

				cnpj = transporta.getCPF();
			}

			// Whichever identifier is read, it is returned only when non-blank and exactly 14
			// characters after trimming; a carrier with neither identifier gives null.
			return !StringUtils.isBlank(cnpj) && cnpj.trim().length() == 14 ? new UCpfCnpj(cnpj.trim()) : null;
		}
	}

	@Override
	public Set<String> getChavesAcessoNFesReferenciadas() {
		Set<String> chavesAcessoNFesRelacionadas = new HashSet<>();
		// Collects refNFe from each referenced document; repeated keys collapse in the set, and a
		// note without references gives an empty set.
		TNFe.InfNFe.Ide.NFref[] nFrefArray = this.tNFe.getInfNFe().getIde().getNFrefArray();
		int length = nFrefArray.length;

		for(int i = 0; i < length; ++i) {
			TNFe.InfNFe.Ide.NFref ref = nFrefArray[i];
			chavesAcessoNFesRelacionadas.add(ref.getRefNFe());
		}

		return chavesAcessoNFesRelacionadas;
	}

	@Override
	public String getXPed() {
		TNFe.InfNFe.Compra compra = this.tNFe.getInfNFe().getCompra();
		// Without the compra element there is no order number, so null is returned.
		return compra != null ? compra.getXPed() : null;
	}

	@Override
	public String getDataEmissaoString() {
		return this.tNFe.getInfNFe().getIde().getDhEmi();
	}

	@Override
	public String getTimeDataEmissaoString() {
		// The timezone is derived from the dhEmi text together with the emitter's UF.
		return Timezone.getTimezone(this.getDataEmissaoString(), this.getUFEmitente());
	}

	@Override
	public List<Duplicata> getDuplicatas() {
		TNFe.InfNFe.Cobr cobr = this.tNFe.getInfNFe().getCobr();
		// Each dup becomes a Duplicata with its number, due date and value parsed as double; no
		// cobr element or no dup entries gives an immutable empty list.
		if (cobr != null && cobr.getDupArray() != null && cobr.getDupArray().length > 0) {
			List<Duplicata> duplicatas = new ArrayList<>();
			Arrays.asList(cobr.getDupArray()).forEach((d) -> {
				duplicatas.add(new Duplicata(d.getNDup(), Data.asDate(d.getDVenc()), Double.parseDouble(d.getVDup())));
			});
			return duplicatas;
		} else {
			return Collections.emptyList();
		}
	}
}
