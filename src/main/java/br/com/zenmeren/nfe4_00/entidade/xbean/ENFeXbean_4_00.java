/*
 * Wraps an NF-e 4.00 XmlBeans tree, the NFeDocument and its TNFe root, behind the ENFe and
 * MensagemEletronicaXmlNfe accessors. Getters and setters such as destination, emitter, series,
 * number, emission date and environment read and write directly on that tree. Instances come only
 * from the newInstance factories, which parse a string, wrap a TNFe or wrap an existing document.
 * From then on nfeDoc and tNFe are the shared state that the accessors read and change. Output
 * goes through getXml, which temporarily swaps tpEmis, through montarXmlLote, which wraps the note
 * in an enviNFe batch, and through montarProc, which pairs the note with a protocol rebuilt from
 * the associated EMensagemEletronicaPojo; montarLoteFromProc goes the other way and turns an
 * nfeProc string into a new lot.
 */
package br.com.zenmeren.nfe4_00.entidade.xbean;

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
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.danfe.Duplicata;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.nfe4_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe4_00.NFeDocument;
import br.inf.portalfiscal.nfe4_00.NfeProcDocument;
import br.inf.portalfiscal.nfe4_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe4_00.TAmb;
import br.inf.portalfiscal.nfe4_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe4_00.TEndereco;
import br.inf.portalfiscal.nfe4_00.TEnviNFe;
import br.inf.portalfiscal.nfe4_00.TNFe;
import br.inf.portalfiscal.nfe4_00.TNfeProc;
import br.inf.portalfiscal.nfe4_00.TProtNFe;
import br.inf.portalfiscal.nfe4_00.TRetConsReciNFe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

/**
 * Keeps no copies of field values, so a setter's change shows in the next getter call and in the
 * serialized XML. When a blank string is parsed, both nfeDoc and tNFe are null; isValid reports
 * that case, and most accessors reach through tNFe without a null check.
 */
public class ENFeXbean_4_00 extends ENFe implements MensagemEletronicaXmlNfe {

	private static final long serialVersionUID = 1210358174992455270L;

	private static final Logger LOG = Logger.getLogger(ENFeXbean_4_00.class);

	/**
	 * Root NFe element of nfeDoc; null exactly when nfeDoc is null or has no NFe child.
	 */
	private final TNFe tNFe;

	/**
	 * Document that getXml serializes and whose NFe child montarXmlLote puts into the batch.
	 */
	private final NFeDocument nfeDoc;

	/**
	 * Associated message record that supplies the emission type for contingency XML and the lot,
	 * protocol and UF data for montarRetConsReci; it is not checked for null here, so those paths
	 * need it set.
	 */
	private final EMensagemEletronicaPojo eme;

	/**
	 * Parses only when the text is not blank; null or blank text leaves nfeDoc and tNFe null
	 * instead of raising XmlException. Setting the document type makes XmlBeans read the root as
	 * an NFeDocument.
	 */
	private ENFeXbean_4_00(final MODELO_ME modelo, final String xml, final EMensagemEletronicaPojo eme) throws XmlException {
		this(modelo, StringUtils.isNotBlank(xml) ? NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type)) : null, eme);
	}

	private ENFeXbean_4_00(final MODELO_ME modelo, final TNFe tNFe, final EMensagemEletronicaPojo eme) {
		super(modelo);

		LOG.trace("Construindo ENFeXbean_4_00 com tNFe e eme...");

		this.eme = eme;
		// A new document is created around the given TNFe so that getXml and montarXmlLote always
		// have a document root to serialize. With XmlBeans, setNFe stores a copy, so tNFe is taken
		// back from nfeDoc to keep both views on the same tree.
		this.nfeDoc = NFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(NFeDocument.type));
		this.nfeDoc.setNFe(tNFe);
		this.tNFe = this.nfeDoc.getNFe();
	}

	/**
	 * Stores the caller's document as it is, so changes made through this wrapper land in the
	 * caller's tree too; a null document gives an instance for which isValid returns false.
	 */
	private ENFeXbean_4_00(final MODELO_ME modelo, final NFeDocument nfeDoc, final EMensagemEletronicaPojo eme) {
		super(modelo);

		LOG.trace("Construindo ENFeXbean_4_00 com nfeDoc e eme...");

		this.nfeDoc = nfeDoc;
		this.eme = eme;
		this.tNFe = nfeDoc != null ? nfeDoc.getNFe() : null;
	}

	/**
	 * Turns XmlException into XbeanParseException, so callers handle one checked type for
	 * malformed XML.
	 */
	public static ENFeXbean_4_00 newInstance(final MODELO_ME modelo, final String xml, final EMensagemEletronicaPojo eme) throws XbeanParseException {
		try {
			return new ENFeXbean_4_00(modelo, xml, eme);
		} catch (final XmlException e) {
			throw new XbeanParseException(e);
		}
	}

	public static ENFeXbean_4_00 newInstance(final MODELO_ME modelo, final TNFe tNFe, final EMensagemEletronicaPojo eme) {
		return new ENFeXbean_4_00(modelo, tNFe, eme);
	}

	public static ENFeXbean_4_00 newInstance(String codMod, TNFe tNFe, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_4_00(MODELO_ME.fromString(codMod), tNFe, eme);
	}

	public static ENFeXbean_4_00 newInstance(final MODELO_ME modelo, final NFeDocument nfeDoc, final EMensagemEletronicaPojo eme) {
		return new ENFeXbean_4_00(modelo, nfeDoc, eme);
	}

	public static ENFeXbean_4_00 newInstance(String codMod, NFeDocument nfeDoc, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_4_00(MODELO_ME.fromString(codMod), nfeDoc, eme);
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		// The key is rebuilt from the current tree on every call, so earlier changes to series,
		// number, UF or emitter through the setters are reflected, and it is paired with the
		// message version from getVersaoMe.
		return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(this.tNFe), this.getVersaoMe());
	}

	@Override
	public void setChaveAcesso(final ChaveAcesso chave) {
		final TNFe.InfNFe inf = this.tNFe.getInfNFe();
		// The Id attribute is "NFe" followed by the unmasked key digits; cNF and cDV are copied
		// from the same key so that ide stays consistent with Id.
		inf.setId(new StringBuilder("NFe").append(chave.getNoMask()).toString());
		inf.getIde().setCNF(chave.getCodigoNumerico());
		inf.getIde().setCDV(chave.getDv());
	}

	@Override
	public UCpfCnpj getCnpjDest() {
		if (this.tNFe.getInfNFe().getDest() != null) {
			final String cnpj = this.tNFe.getInfNFe().getDest().getCNPJ();
			// Only a trimmed value of exactly 14 characters is accepted; a blank value or one of
			// 13 characters gives null rather than an invalid UCpfCnpj.
			return !StringUtils.isBlank(cnpj) && cnpj.trim().length() == 14 ? new UCpfCnpj(cnpj.trim()) : null;
		}
		return null;
	}

	@Override
	public String getCFOP() {
		// Each item's CFOP goes into a HashSet, so repeats appear once and the order is not the
		// item order; a note with no det items gives null.
		if ((this.tNFe.getInfNFe().getDetArray() != null) && (this.tNFe.getInfNFe().getDetArray().length) > 0) {
			final Set<String> cfops = new HashSet<String>();
			for (final TNFe.InfNFe.Det det : this.tNFe.getInfNFe().getDetArray()) {
				cfops.add(det.getProd().getCFOP());
			}
			// Set.toString gives text like "[5102, 6102]"; removing the brackets leaves "5102,
			// 6102".
			return cfops.toString().replaceAll("\\[|\\]", "");
		}
		return null;
	}

	@Override
	public UCpfCnpj getCpfDest() {
		if (this.tNFe.getInfNFe().getDest() != null) {
			// Unlike getCnpjDest, the CPF is wrapped without any length or blank check.
			return this.tNFe.getInfNFe().getDest().getCPF() == null ? null : new UCpfCnpj(this.tNFe.getInfNFe().getDest().getCPF());
		}
		return null;
	}

	@Override
	public Date getDataEmissao() {
		// getDataEmissaoString returns the same dhEmi field unparsed.
		return Data.parseDataXmlWithNoTimezone(this.tNFe.getInfNFe().getIde().getDhEmi());
	}

	@Override
	public String getDataEmissaoString() {
		return this.tNFe.getInfNFe().getIde().getDhEmi();
	}

	@Override
	public Integer getNumrDocumentoFiscal() {
		// Integer.parseInt drops leading zeros ("000123" gives 123) and throws
		// NumberFormatException when nNF is absent or not numeric; getSerie behaves the same for
		// serie.
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getNNF());
	}

	@Override
	public Integer getSerie() {
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getSerie());
	}

	@Override
	public void setCnpjDest(final UCpfCnpj cnpjDest) {
		// Creates the dest element on demand so that a destination can be set on a note that had
		// none.
		if (this.tNFe.getInfNFe().getDest() == null) {
			this.tNFe.getInfNFe().addNewDest();
		}

		final br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Dest dest = this.tNFe.getInfNFe().getDest();

		// CPF and CNPJ are alternatives in dest, so the CPF is removed before the CNPJ is written;
		// setCpfDest mirrors this.
		if (dest.isSetCPF()) {
			dest.unsetCPF();
		}

		dest.setCNPJ(cnpjDest.getNoMask());
	}

	@Override
	public void setCpfDest(final UCpfCnpj cpfDest) {
		if (this.tNFe.getInfNFe().getDest() == null) {
			this.tNFe.getInfNFe().addNewDest();
		}

		final br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Dest dest = this.tNFe.getInfNFe().getDest();

		if (dest.isSetCNPJ()) {
			dest.unsetCNPJ();
		}

		dest.setCPF(cpfDest.getNoMask());
	}

	@Override
	public void setDataEmissao(final Date dataEmissao) {
		// The offset comes from getTimeDataEmissaoString, which reads the current dhEmi and the
		// emitter UF, so both must be present before the date is replaced.
		final String str = Data.formatarDataComTimeZoneEspecifico(dataEmissao, this.getTimeDataEmissaoString());
		this.tNFe.getInfNFe().getIde().setDhEmi(str);
	}

	@Override
	public void setNumrDocumentoFiscal(final Integer numrDocFiscal) {
		this.tNFe.getInfNFe().getIde().setNNF(numrDocFiscal.toString());
	}

	@Override
	public void setSerie(final Integer serie) {
		this.tNFe.getInfNFe().getIde().setSerie(serie.toString());
	}

	@Override
	public UF getUfReceptora() {
		// cUF holds the numeric IBGE state code, which UF.fromCodigo maps back to a UF.
		return UF.fromCodigo(this.tNFe.getInfNFe().getIde().getCUF().toString());
	}

	@Override
	public void setUfReceptora(final UF uf) {
		this.tNFe.getInfNFe().getIde().setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		final TAmb.Enum tamb = this.tNFe.getInfNFe().getIde().getTpAmb();
		// A missing tpAmb gives null instead of failing inside TIPO_AMBIENTE.fromValue.
		return tamb != null ? TIPO_AMBIENTE.fromValue(tamb.toString()) : null;
	}

	@Override
	public void setAmbiente(final TIPO_AMBIENTE ambiente) {
		this.tNFe.getInfNFe().getIde().setTpAmb(br.inf.portalfiscal.nfe4_00.TAmb.Enum.forString(ambiente.getValueString()));
	}

	@Override
	public UCpfCnpj getCnpjEmit() {
		final br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Emit emit = this.tNFe.getInfNFe().getEmit();

		// The CNPJ wins when both are set; a note with only a CPF emitter still returns a value,
		// wrapped as UCpfCnpj, and one with neither returns null.
		if (emit.isSetCNPJ()) {
			return new UCpfCnpj(emit.getCNPJ());
		} else if (emit.isSetCPF()) {
			return new UCpfCnpj(emit.getCPF());
		} else {
			return null;
		}

	}

	@Override
	public void setCnpjEmit(final UCpfCnpj cnpjEmit) {
		// Writes the CNPJ first and then removes any CPF, leaving the emitter with only the CNPJ.
		final br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Emit emit = this.tNFe.getInfNFe().getEmit();
		emit.setCNPJ(cnpjEmit.getNoMask());
		if (emit.isSetCPF()) {
			emit.unsetCPF();
		}
	}

	@Override
	public String getRazaoSocialDest() {
		if (this.tNFe.getInfNFe().getDest() != null) {
			return this.tNFe.getInfNFe().getDest().getXNome();
		}
		return null;
	}

	@Override
	public String getIdEstrangeiro() {
		if (this.tNFe.getInfNFe().getDest() != null) {
			return this.tNFe.getInfNFe().getDest().getIdEstrangeiro();
		}
		return null;
	}

	/**
	 * True when the destination has a foreign id or a CPF, so a destination identified only by a
	 * CNPJ, or no destination at all, gives false.
	 */
	public boolean isConsumidorFinal() {
		if (this.getIdEstrangeiro() != null || this.getCpfDest() != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isEstrangeiro() {
		if (this.getIdEstrangeiro() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getRazaoSocialEmit() {
		return this.tNFe.getInfNFe().getEmit().getXNome();
	}

	@Override
	public void setRazaoSocialDest(final String razaoSocialDest) {
		// A null name is ignored and does not create a dest element; other names are trimmed
		// before they are stored.
		if (razaoSocialDest != null) {
			if (this.tNFe.getInfNFe().getDest() == null) {
				this.tNFe.getInfNFe().addNewDest();
			}

			this.tNFe.getInfNFe().getDest().setXNome(razaoSocialDest.trim());
		}
	}

	@Override
	public void setRazaoSocialEmit(final String razaoSocialEmit) {
		// The emitter name is mandatory; null is refused with an IllegalArgumentException whose
		// message is null.
		if (razaoSocialEmit == null) {
			throw new IllegalArgumentException(razaoSocialEmit);
		}

		this.tNFe.getInfNFe().getEmit().setXNome(razaoSocialEmit.trim());
	}

	@Override
	public String getMunicipio() {
		return this.tNFe.getInfNFe().getEmit().getEnderEmit().getXMun();
	}

	@Override
	public void setMunicipio(final String municipio) {

		if (municipio == null) {
			throw new IllegalArgumentException(municipio);
		}

		this.tNFe.getInfNFe().getEmit().getEnderEmit().setXMun(municipio.trim());
	}

	@Override
	public String getDigestValue() {
		final SignatureType sig = this.tNFe.getSignature();

		if (sig == null) {
			return null;
		}

		// An unsigned note gives null; otherwise the digest is read from the Reference in
		// SignedInfo and converted by XmlBeanUtil.
		return XmlBeanUtil.getDigestValue(sig.getSignedInfo().getReference().getDigestValue());
	}

	@Override
	public void setDigestValue(final String digestValue) {
		// Always throws, because the digest is read only from the signature through
		// getDigestValue.
		throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
	}

	@Override
	public String getXmlContingenciaString() {
		// For a note marked normal, the output uses the emission type held by eme, which must not
		// be null; for any other type the current tpEmis is kept. In both cases getXml puts the
		// original value back.
		final boolean isTpEmissNormal = this.getTipoEmissao() == TIPO_EMISSAO.SEFAZ_NORMAL;

		if (isTpEmissNormal) {
			return getXml(TNFe.InfNFe.Ide.TpEmis.Enum.forString(this.eme.getTipoEmissao().getValueString()));
		} else {
			return getXml(this.tNFe.getInfNFe().getIde().getTpEmis());
		}
	}

	@Override
	public String getXmlNormalString() {
		TNFe.InfNFe.Ide.TpEmis.Enum tp = this.tNFe.getInfNFe().getIde().getTpEmis();

		// Only types 1 and 3 pass through; any other tpEmis, for example 9, is written as 1 in the
		// output, while the tree keeps 9 afterwards.
		if (tp != TNFe.InfNFe.Ide.TpEmis.X_1 && tp != TNFe.InfNFe.Ide.TpEmis.X_3) {
			tp = TNFe.InfNFe.Ide.TpEmis.X_1;
		}

		return getXml(tp);
	}

	// Gera o XML com o tpEmis informado e restaura o tpEmis original em seguida
	private String getXml(final TNFe.InfNFe.Ide.TpEmis.Enum tpEmisNovo) {

		final TNFe.InfNFe.Ide ide = this.tNFe.getInfNFe().getIde();
		final TNFe.InfNFe.Ide.TpEmis.Enum tpEmis = ide.getTpEmis();

		ide.setTpEmis(tpEmisNovo);

		// The restore on the next step runs only if xmlText returns normally.
		final String xml = XmlBeanUtil.xmlText(this.nfeDoc);

		ide.setTpEmis(tpEmis);

		return xml;
	}

	@Override
	public TIPO_EMISSAO getTipoEmissao() {
		// Each level is checked so that a partial or empty tree logs an error and returns null
		// instead of throwing; the mapping also depends on the model, because the same code can
		// mean different types.
		if (this.tNFe != null && this.tNFe.getInfNFe() != null && this.tNFe.getInfNFe().getIde() != null && this.tNFe.getInfNFe().getIde().getTpEmis() != null) {
			return TIPO_EMISSAO.fromValue(this.tNFe.getInfNFe().getIde().getTpEmis().toString(), this.getModelo());
		}

		LOG.error("Nao foi possivel obter o tipo de emissao da entidade: " + this.getId());
		return null;
	}

	@Override
	public void setTipoEmissao(final TIPO_EMISSAO tipoEmissao) {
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
		if (this.tNFe.getInfNFe().getDest() != null && this.tNFe.getInfNFe().getDest().getEnderDest() != null) {
			// Formatting of the address into one line is done by XmlBeanUtil; a missing dest or
			// enderDest gives null.
			return XmlBeanUtil.getEnderecoUmaLinha(this.tNFe.getInfNFe().getDest().getEnderDest());
		}
		return null;
	}

	@Override
	public String getTelefoneDest() {
		if (this.tNFe.getInfNFe().getDest() != null && this.tNFe.getInfNFe().getDest().getEnderDest() != null) {
			final TEndereco ender = this.tNFe.getInfNFe().getDest().getEnderDest();

			// fone is optional in the address, so an unset phone gives null instead of reading a
			// missing element.
			if (!ender.isSetFone()) {
				return null;
			}

			return ender.getFone();
		}
		return null;
	}

	@Override
	public boolean isValid() {

		// False after a blank XML string or a null document or TNFe; callers should check it
		// before using the tree-based accessors.
		if (this.tNFe != null && this.nfeDoc != null) {
			return true;
		} else {
			return false;
		}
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
		// vNF text is parsed as a Double, for example "1234.56" gives 1234.56; a missing total
		// throws.
		return Double.parseDouble(this.tNFe.getInfNFe().getTotal().getICMSTot().getVNF());
	}

	@Override
	public String getInformacaoPedido() {
		return getXPed();
	}

	@Override
	@Deprecated
	public String getValorTotalNF() {
		return this.tNFe.getInfNFe().getTotal().getICMSTot().getVNF();
	}

	@Override
	public String getObsCont(final String xCampo) {
		if (this.tNFe.getInfNFe().isSetInfAdic()) {
			final TNFe.InfNFe.InfAdic adic = this.tNFe.getInfNFe().getInfAdic();

			// No infAdic or no obsCont entries gives null. Otherwise the first entry whose xCampo
			// matches ignoring case is used, so "pedido" matches "PEDIDO", and a null argument
			// never matches.
			if (adic.getObsContArray() == null || adic.getObsContArray().length <= 0) {
				return null;
			}

			for (final TNFe.InfNFe.InfAdic.ObsCont obs : adic.getObsContArray()) {
				if (obs.getXCampo().equalsIgnoreCase(xCampo)) {
					return obs.getXTexto();
				}
			}
		}

		return null;
	}

	@Override
	public List<Map<String, String>> getObsContList() {
		// Each obsCont becomes its own single-entry map in document order, so two entries with the
		// same xCampo are both kept, which a single map would not allow.
		final List<Map<String, String>> lista = new ArrayList<Map<String, String>>();

		if (this.tNFe.getInfNFe().isSetInfAdic()) {
			final TNFe.InfNFe.InfAdic adic = this.tNFe.getInfNFe().getInfAdic();

			if (adic.getObsContArray() == null || adic.getObsContArray().length <= 0) {
				return lista;
			}

			final TNFe.InfNFe.InfAdic.ObsCont[] obsConts = adic.getObsContArray();
			for (final TNFe.InfNFe.InfAdic.ObsCont obs : obsConts) {
				final Map<String, String> map = new HashMap<String, String>();
				map.put(obs.getXCampo(), obs.getXTexto());
				lista.add(map);
			}

		}

		return lista;
	}

	@Override
	public List<UCpfCnpj> getCnpjDestinatariosEmail() {

		// Collects up to two ids: the destination's CNPJ, or its CPF when there is no valid CNPJ,
		// followed by the transporter's id.
		final ArrayList<UCpfCnpj> cnpjs = new ArrayList<UCpfCnpj>();

		UCpfCnpj dest = getCnpjDest();

		if (dest != null) {

			cnpjs.add(dest);

		} else {

			dest = getCpfDest();
			if (dest != null) {
				cnpjs.add(dest);

			}

		}

		// transp is read without a null check, so this path expects the transport group to be
		// present.
		final TNFe.InfNFe.Transp transp = this.tNFe.getInfNFe().getTransp();

		if (transp.isSetTransporta()) {
			// The transporter's CNPJ is added only when it is valid and differs from the emitter's
			// unmasked CNPJ; otherwise a valid CPF is used. For example, a transporter whose CNPJ
			// equals the emitter's and that has no CPF adds nothing.
			if (transp.getTransporta().isSetCNPJ() && UCpfCnpj.isValidCNPJ(transp.getTransporta().getCNPJ())
					&& !transp.getTransporta().getCNPJ().equals(getCnpjEmit().getNoMask())) {
				cnpjs.add(new UCpfCnpj(transp.getTransporta().getCNPJ()));
			} else if (transp.getTransporta().isSetCPF() && UCpfCnpj.isValidCpf(transp.getTransporta().getCPF())) {
				cnpjs.add(new UCpfCnpj(transp.getTransporta().getCPF()));
			}

		}
		return cnpjs;
	}

	@Override
	public void setVersaoAplicativoProcessador(final String versao) {
		this.tNFe.getInfNFe().getIde().setVerProc(versao);
	}

	@Override
	public Integer getCodigoMunicipioDest() {
		if (this.tNFe.getInfNFe().getDest() != null && this.tNFe.getInfNFe().getDest().getEnderDest() != null) {
			// cMun text is parsed to an Integer; a missing dest or enderDest gives null, while a
			// non-numeric code throws.
			return Integer.parseInt(this.tNFe.getInfNFe().getDest().getEnderDest().getCMun());
		}
		return null;
	}

	@Override
	public Integer getCodigoMunicipioFG() {
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getCMunFG());
	}

	@Override
	public Integer getFinalidade() {
		// finNFe is an XmlBeans enum whose text, for example "1", is parsed into the Integer 1;
		// getTipoOperacao does the same with tpNF.
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getFinNFe().toString());
	}

	@Override
	public Integer getFormaPagamento() {
		LOG.warn(
				"NF-e 4.00 nao possui um campo generico para forma de pagamento. Essa informação foi migrada para a lista pag/detPag, onde pode havar mais de um tpPag por NF-e");

		// Returns -1 as a fixed marker, since 4.00 notes carry payment types only in the
		// pag/detPag list.
		return -1;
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
		if (this.tNFe.getInfNFe().getDest() != null && this.tNFe.getInfNFe().getDest().getEnderDest() != null) {
			return UF.fromSigla(this.tNFe.getInfNFe().getDest().getEnderDest().getUF().toString());
		}
		return null;
	}

	@Override
	public String montarXmlLote(final Long idLote) {
		return this.montarXmlLote(idLote, false);
	}

	@Override
	public String montarXmlLote(final Long idLote, final boolean sincrono) {

		// Builds an enviNFe batch around this note alone: the version is taken from infNFe, idLote
		// from the argument, and indSinc is 1 for synchronous and 0 otherwise.
		final EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviNFeDocument.type));

		final TEnviNFe envi = enviDoc.addNewEnviNFe();
		envi.setVersao(this.getVersao());
		envi.setIdLote(idLote.toString());
		envi.setIndSinc(sincrono ? TEnviNFe.IndSinc.X_1 : TEnviNFe.IndSinc.X_0);

		final TNFe[] nfeArray = new TNFe[1];
		// The NFe is read from nfeDoc at call time, so setter changes made before this call are
		// included.
		nfeArray[0] = this.nfeDoc.getNFe();
		envi.setNFeArray(nfeArray);

		String xml = XmlBeanUtil.xmlText(enviDoc);

		// Declara o namespace da NF-e no elemento NFe
		xml = xml.replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

		// For any emission type other than normal, including a null one, whitespace right after
		// the opening tag and right before the closing tag of the first xJust is removed, so
		// "<xJust>\n  reason\n</xJust>" becomes "<xJust>reason</xJust>".
		if (this.getTipoEmissao() != TIPO_EMISSAO.SEFAZ_NORMAL) {
			xml = xml.replaceFirst("<xJust>[\\r\\n \\t]+", "<xJust>");
			xml = xml.replaceFirst("[\\r\\n \\t]+</xJust>", "</xJust>");
		}

		return xml;
	}

	/**
	 * Rebuilds a retConsReciNFe from eme's current lot instead of a received response. It needs
	 * eme, its current lot message and that lot's ELotePojo to be non-null. The lot gives the
	 * batch status, receipt number and SEFAZ application version, and eme gives UF, environment,
	 * version, access key and digest.
	 */
	private RetConsReciNFeDocument montarRetConsReci() {
		final RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();

		final TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();

		final ELoteMensagemEletronicaPojo lme = this.eme.getLoteMeVigente();
		final ELotePojo elote = lme.getLote();

		// Batch status fields are filled only when the lot has a processing return, so they stay
		// empty for a lot that has none.
		if (elote.getRetornoProcLote() != null) {
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}

		ret.setCUF(TCodUfIBGE.Enum.forString(this.eme.getUfReceptora().getCodIbgeString()));

		if (elote.getNumrRecibo() != null) {
			ret.setNRec(elote.getNumrRecibo().toString());
		}

		ret.setTpAmb(br.inf.portalfiscal.nfe4_00.TAmb.Enum.forString(this.eme.getAmbiente().getValueString()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(this.eme.getVersao());

		final TProtNFe prot = ret.addNewProtNFe();
		prot.setVersao(this.eme.getVersao());

		final TProtNFe.InfProt inf = prot.addNewInfProt();

		inf.setChNFe(this.eme.getChaveAcessoString());

		if (lme.getRetornoProcessamentoSefaz() != null) {
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}

		if (elote.getDataHoraProcessamento() != null) {

			// dhRecbto is written from the lot's processing time, using the receiving UF's
			// formatted offset.
			DataRecebimentoSetterUtil.setDhRecebimento(inf, inf.getClass(), elote.getDataHoraProcessamento(), this.eme.getUfReceptora().getOffSetTimeZoneFormatado());

		}

		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(this.eme.getDigestValue()));

		// The authorization protocol takes priority over the denial protocol; either gives an Id
		// of "ID" plus the number, for example 123 gives "ID123", and with neither Id and nProt
		// stay unset.
		if (lme.getNProtAutorizacao() != null) {
			inf.setId(new StringBuilder("ID").append(lme.getNProtAutorizacao().toString()).toString());
			inf.setNProt(lme.getNProtAutorizacao().toString());
		} else if (lme.getNProtDenegacao() != null) {
			inf.setId(new StringBuilder("ID").append(lme.getNProtDenegacao().toString()).toString());
			inf.setNProt(lme.getNProtDenegacao().toString());
		}

		inf.setTpAmb(br.inf.portalfiscal.nfe4_00.TAmb.Enum.forString(this.eme.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());

		// cMsg is copied only together with a non-blank xMsg, so the two are always either both
		// set or both unset.
		if (StringUtils.isNotBlank(lme.getMensagemFisco())) {
			inf.setXMsg(lme.getMensagemFisco());
			inf.setCMsg(lme.getCodigoMensagemFisco());
		}

		return retDoc;
	}

	private NfeProcDocument montarProcNfe(TProtNFe protnfe) {
		// A blank verAplic is replaced by "1" on the protocol object that was passed in, before it
		// is attached.
		if (StringUtils.isBlank(protnfe.getInfProt().getVerAplic())) {
			protnfe.getInfProt().setVerAplic("1");
		}
		final NfeProcDocument procDoc = NfeProcDocument.Factory.newInstance();

		final TNfeProc proc = procDoc.addNewNfeProc();

		// The nfeProc takes its version from infNFe, so it matches the version of the note it
		// contains.
		proc.setVersao(this.tNFe.getInfNFe().getVersao());
		proc.setNFe(this.tNFe);
		proc.setProtNFe(protnfe);
		return procDoc;
	}

	@Override
	public XmlObject montarProc() {
		final RetConsReciNFeDocument ret = montarRetConsReci();
		// Index 0 is the one protNFe that montarRetConsReci adds, so exactly one protocol is
		// available.
		return montarProcNfe(ret.getRetConsReciNFe().getProtNFeArray(0));
	}

	@Override
	public String montarProcString() {
		return XmlBeanUtil.procToString(montarProc());
	}

	@Override
	public String getJustificativa() {
		return this.tNFe.getInfNFe().getIde().getXJust();
	}

	@Override
	public void setJustificativa(String justificativa) {
		// A blank justification removes xJust instead of writing an empty element; when none was
		// set, nothing changes.
		if (StringUtils.isNotBlank(justificativa)) {
			this.tNFe.getInfNFe().getIde().setXJust(justificativa);
		} else if (this.tNFe.getInfNFe().getIde().isSetXJust()) {
			this.tNFe.getInfNFe().getIde().unsetXJust();
		}
	}

	@Override
	public Date getDataHoraEntradaContingencia() {
		final String dh = this.tNFe.getInfNFe().getIde().getDhCont();

		// Blank or missing dhCont gives null instead of a parse failure.
		if (StringUtils.isBlank(dh))
			return null;

		// The pattern needs a zone offset after the seconds, such as -03:00, matching what
		// setDataHoraEntradaContingencia writes.
		return Data.toDate(dh, "yyyy-MM-dd'T'HH:mm:ssX");
	}

	@Override
	public void setDataHoraEntradaContingencia(Date dh) {
		// Null removes dhCont rather than writing an empty value.
		if (dh != null) {
			this.tNFe.getInfNFe().getIde().setDhCont(Data.formatarDataWithTimezone(dh));
		} else if (this.tNFe.getInfNFe().getIde().isSetDhCont()) {
			this.tNFe.getInfNFe().getIde().unsetDhCont();
		}
	}

	@Override
	public ELotePojo montarLoteFromProc(final String xml) throws ValidacaoException {

		NfeProcDocument proc;

		try {
			// Malformed proc XML is rethrown unchecked, so this method declares only
			// ValidacaoException.
			proc = NfeProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NfeProcDocument.type));
		} catch (final XmlException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}

		final TNFe tnfe = proc.getNfeProc().getNFe();

		// The new lot uses only this instance's model; its content comes entirely from the parsed
		// proc and not from tNFe or eme.
		final ELoteNFe elote = new ELoteNFe(this.getModelo());
		elote.montar();

		final List<ENFeLoteNFePojo> lmes = elote.getListLoteMensagemEletronica();

		elote.setIdLoteERP(1L);
		// Uses the first lot message that montar created and attaches the parsed note to its
		// message record.
		final ENFeLoteNFePojo lme = lmes.get(0);

		final EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

		eme.setXmlObject(tnfe);
		eme.ligarAoXml(true);

		final TProtNFe.InfProt infProt = proc.getNfeProc().getProtNFe().getInfProt();
		// cStat is stored before the check below, because the status is read back from the lot
		// message as a Mensagem.
		lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
		elote.setVersaoAplicativoSefaz(infProt.getVerAplic());

		final Mensagem cstat = lme.getRetornoProcessamentoSefaz();

		// A proc whose status is not an authorization stops the build with ValidacaoException,
		// before protocol, message or dates are copied.
		if (!cstat.isAutorizacaoHomologada()) {

			final String msg = String.format("O documento '%s' esta com status diferente de autorizado: %s", eme.getChaveAcessoString(), cstat.getDescricao());

			throw new ValidacaoException(msg);
		}

		// A missing nProt is only logged, so the lot is still returned without an authorization
		// protocol.
		if (infProt.isSetNProt()) {
			lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt()));

		} else {
			LOG.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
		}

		if (infProt.isSetXMsg()) {
			lme.setMensagemFisco(infProt.getXMsg());
			lme.setCodigoMensagemFisco(infProt.getCMsg());
		}

		// The raw dhRecbto text is parsed once, and that single instant is used for all five send,
		// processing and receipt times of the lot.
		final Date time = Data.parseDataXmlWithNoTimezone(infProt.xgetDhRecbto().getStringValue());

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
	public ELotePojo montarLoteFromProcCanc(final String xml) {
		// Always throws; cancellation procs are not turned into lots here.
		throw new NotImplementedException("descontinuado favor usar evento");
	}

	@Override
	public String getEmailDest() {
		if (this.tNFe.getInfNFe().getDest() != null) {
			return this.tNFe.getInfNFe().getDest().getEmail();
		}
		return null;
	}

	@Override
	public String getTimeDataEmissaoString() {
		// The offset is derived from the dhEmi text and the emitter UF, so setDataEmissao reuses
		// the current offset.
		return Timezone.getTimezone(this.getDataEmissaoString(), this.getUFEmitente());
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
		if (this.tNFe.getInfNFe().getDest() != null) {
			return this.tNFe.getInfNFe().getDest().getIE();
		}
		return null;
	}

	@Override
	public String getRazaoSocialTransp() {
		// transp is read without a check, while the transporta group is optional and gives null
		// when absent.
		final br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Transp.Transporta transporta = this.tNFe.getInfNFe().getTransp().getTransporta();

		if (transporta == null) {
			return null;
		}

		return transporta.getXNome();
	}

	@Override
	public UCpfCnpj getCpfCnpjTransp() {
		final br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Transp.Transporta transporta = this.tNFe.getInfNFe().getTransp().getTransporta();

		if (transporta == null) {
			return null;
		}

		String cnpj;

		if (transporta.isSetCNPJ()) {
			cnpj = transporta.getCNPJ();
		} else if (transporta.isSetCPF()) {
			cnpj = transporta.getCPF();
		} else {
			return null;
		}

		// Accepts a trimmed value of 14 characters for a CNPJ or 11 for a CPF; any other length or
		// a blank value gives null.
		return !StringUtils.isBlank(cnpj) && (cnpj.trim().length() == 14 || cnpj.trim().length() == 11) ? new UCpfCnpj(cnpj.trim()) : null;
	}

	@Override
	public String getQRCode() {
		return this.tNFe.getInfNFeSupl().getQrCode();
	}

	@Override
	public Set<String> getChavesAcessoNFesReferenciadas() {

		final Set<String> chavesAcessoNFesRelacionadas = new HashSet<String>();

		// Duplicate keys collapse in the set, and a reference that has no refNFe contributes a
		// null element.
		for (final TNFe.InfNFe.Ide.NFref ref : this.tNFe.getInfNFe().getIde().getNFrefArray()) {
			chavesAcessoNFesRelacionadas.add(ref.getRefNFe());
		}

		return chavesAcessoNFesRelacionadas;
	}

	@Override
	public String getXPed() {
		final br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Compra compra = this.tNFe.getInfNFe().getCompra();

		if (compra != null) {
			return compra.getXPed();
		}

		return null;
	}

	@Override
	public List<Duplicata> getDuplicatas() {

		final br.inf.portalfiscal.nfe4_00.TNFe.InfNFe.Cobr cobr = this.tNFe.getInfNFe().getCobr();

		// Without cobr or dup entries, the shared immutable empty list is returned; otherwise a
		// new list follows document order, with dVenc converted by Data.asDate and vDup parsed as
		// a Double.
		if (cobr != null && cobr.getDupArray() != null && cobr.getDupArray().length > 0) {

			final List<Duplicata> duplicatas = new ArrayList<Duplicata>();

			Arrays.asList(cobr.getDupArray()).forEach(d -> duplicatas.add(new Duplicata(d.getNDup(), Data.asDate(d.getDVenc()), Double.parseDouble(d.getVDup()))));

			return duplicatas;
		}

		return Collections.emptyList();
	}
}
