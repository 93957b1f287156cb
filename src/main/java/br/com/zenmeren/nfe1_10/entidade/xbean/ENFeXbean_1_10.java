/*
 * Wraps an XMLBeans invoice document (an NFeDocument holding a TNFe root) so the rest of the
 * program can read and write its fields through the ENFe and MensagemEletronicaXmlNfe accessors.
 * Getters and setters walk tNFe.getInfNFe() into its Ide, Emit, Dest, Total and Transp sections,
 * so every setter changes the same tree that getXmlObject and the XML builders serialize. On
 * output, the code can serialize the note with a temporarily swapped emission type, wrap it in a
 * batch envelope, or combine it with a protocol rebuilt from the lot state held in eme. On input,
 * two parsers turn processed authorization or cancellation XML into a new lot and reject any
 * status that is not homologated.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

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
import br.com.zenmeren.nfe.danfe.Duplicata;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.nfe.EnviNFeDocument;
import br.inf.portalfiscal.nfe.NFeDocument;
import br.inf.portalfiscal.nfe.NfeProcDocument;
import br.inf.portalfiscal.nfe.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe.TAmb;
import br.inf.portalfiscal.nfe.TCodUfIBGE;
import br.inf.portalfiscal.nfe.TEndereco;
import br.inf.portalfiscal.nfe.TEnviNFe;
import br.inf.portalfiscal.nfe.TNFe;
import br.inf.portalfiscal.nfe.TNFe.InfNFe;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Cobr;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Compra;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Det;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Emit;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Ide;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Ide.TpEmis;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.InfAdic;
import br.inf.portalfiscal.nfe.TNFe.InfNFe.Transp.Transporta;
import br.inf.portalfiscal.nfe.TNfeProc;
import br.inf.portalfiscal.nfe.TProtNFe;
import br.inf.portalfiscal.nfe.TRetCancNFe;
import br.inf.portalfiscal.nfe.TRetConsReciNFe;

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

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

/**
 * Adaptador do xbean TNFe para {@link EMensagemEletronica} .
 *
 */
public class ENFeXbean_1_10 extends ENFe implements MensagemEletronicaXmlNfe {

	private static final long serialVersionUID = 5029038383537920116L;

	private static Logger log = Logger.getLogger(ENFeXbean_1_10.class);

	/**
	 * Every accessor reads and writes through this node, so it must be the node owned by nfeDoc,
	 * or changes would not reach the serialized output.
	 */
	private final TNFe tNFe;
	private NFeDocument nfeDoc;
	/**
	 * Persisted message whose lot, status, protocol, UF and environment feed montarRetConsReci;
	 * the field accessors never consult it.
	 */
	private final EMensagemEletronicaPojo eme;

	private ENFeXbean_1_10(String xml,
			EMensagemEletronicaPojo eme) throws XmlException {
		// A blank or null xml gives a null document and so a null tNFe, which isValid then reports
		// as false; parse errors surface as XmlException for newInstance to wrap.
		this(
				StringUtils.isNotBlank(xml) ?
						NFeDocument.Factory.parse(xml,
								new XmlOptions().setDocumentType(NFeDocument.type)) : null,
						eme);
	}

	private ENFeXbean_1_10(final TNFe tNFe, EMensagemEletronicaPojo eme) {
		super(MODELO_ME.NFE);
		this.eme = eme;
		this.nfeDoc = NFeDocument.Factory.newInstance();
		nfeDoc.setNFe(tNFe);
		// Read back from nfeDoc instead of keeping the argument, so the field and the serialized
		// document refer to the same node.
		this.tNFe = nfeDoc.getNFe();
	}

	private ENFeXbean_1_10(NFeDocument nfeDoc, EMensagemEletronicaPojo eme) {
		super(MODELO_ME.NFE);
		this.nfeDoc = nfeDoc;
		this.eme = eme;
		// A null document is accepted and leaves tNFe null; any field accessor called afterwards
		// fails with a NullPointerException.
		this.tNFe = nfeDoc != null ? nfeDoc.getNFe() : null;
	}

	/**
	 * @param xml texto xml
	 * @return ENFeXbean_1_10
	 * @throws XbeanParseException se o xml nao puder ser lido
	 */
	public static ENFeXbean_1_10 newInstance(String xml, EMensagemEletronicaPojo eme) throws XbeanParseException {
		try {
			return new ENFeXbean_1_10(xml, eme);
		} catch (XmlException e) {
			// Turns the checked XMLBeans parse error into the module's own XbeanParseException.
			throw new XbeanParseException(e);
		}
	}

	/**
	 * @param tNFe raiz do xbean
	 * @return ENFeXbean_1_10
	 */
	public static ENFeXbean_1_10 newInstance(TNFe tNFe, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_1_10(tNFe, eme);
	}

	/**
	 * @param nfeDoc documento da NFe
	 * @return ENFeXbean_1_10
	 */
	public static ENFeXbean_1_10 newInstance(NFeDocument nfeDoc,
			EMensagemEletronicaPojo eme) {
		return new ENFeXbean_1_10(nfeDoc, eme);
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		// The key is rebuilt from the note's current fields on every call, so it reflects any
		// setter used before.
		return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(tNFe), this.getVersaoMe());
	}

	@Override
	public void setChaveAcesso(ChaveAcesso chave) {
		InfNFe inf = tNFe.getInfNFe();
		// The Id is "NFe" followed by the unmasked key, and cNF and cDV are copied from the same
		// key so the Id and the Ide fields stay consistent.
		inf.setId("NFe" + chave.getNoMask());
		inf.getIde().setCNF(chave.getCodigoNumerico());
		inf.getIde().setCDV(chave.getDv());
	}

	@Override
	public UCpfCnpj getCnpjDest() {
		final String cnpj = tNFe.getInfNFe().getDest().getCNPJ();
		// Only a value that is 14 characters after trimming counts as a CNPJ; a blank value or any
		// other length returns null, and surrounding spaces are dropped before wrapping.
		return !(StringUtils.isBlank(cnpj)) && (cnpj.trim().length() == 14) ? new UCpfCnpj(cnpj.trim()) : null;
	}

	@Override
	public String getCFOP() {
		// Collects distinct CFOP codes across all items and strips the brackets from Set.toString,
		// giving a "5102, 6102" style string; the HashSet removes duplicates but leaves the order
		// undefined, and an empty item array returns null.
		if (ArrayUtils.isNotEmpty(tNFe.getInfNFe().getDetArray())) {
			final Set<String> cfops = new HashSet<String>();
			for (final Det det : tNFe.getInfNFe().getDetArray()) {
				cfops.add(det.getProd().getCFOP().toString());
			}
			return cfops.toString().replaceAll("\\[|\\]", "");
		}
		return null;
	}

	@Override
	public UCpfCnpj getCpfDest() {
		// Unlike getCnpjDest, the CPF is wrapped as stored, with no trim or length check.
		return tNFe.getInfNFe().getDest().getCPF() == null ? null : new UCpfCnpj(tNFe.getInfNFe().getDest().getCPF());
	}

	@Override
	public Date getDataEmissao() {
		return Data.asDate(tNFe.getInfNFe().getIde().getDEmi());
	}

	@Override
	public Integer getNumrDocumentoFiscal() {
		// Integer.parseInt throws NumberFormatException if nNF is not purely numeric; getSerie and
		// the other int getters below behave the same way.
		return Integer.parseInt(tNFe.getInfNFe().getIde().getNNF());
	}

	@Override
	public Integer getSerie() {
		return Integer.parseInt(tNFe.getInfNFe().getIde().getSerie());
	}

	@Override
	public void setCnpjDest(UCpfCnpj cnpjDest) {
		final InfNFe.Dest dest = tNFe.getInfNFe().getDest();
		// The destination holds either a CPF or a CNPJ, so the other one is unset before writing;
		// setCpfDest mirrors this.
		if (dest.isSetCPF())
			dest.unsetCPF();
		dest.setCNPJ(cnpjDest.getNoMask());
	}

	@Override
	public void setCpfDest(UCpfCnpj cpfDest) {
		final InfNFe.Dest dest = tNFe.getInfNFe().getDest();
		if (dest.isSetCNPJ())
			dest.unsetCNPJ();
		dest.setCPF(cpfDest.getNoMask());
	}

	@Override
	public void setDataEmissao(Date dataEmissao) {
		tNFe.getInfNFe().getIde().setDEmi(Data.formatarPadraoSefaz(dataEmissao));
	}

	@Override
	public void setNumrDocumentoFiscal(Integer numrDocFiscal) {
		tNFe.getInfNFe().getIde().setNNF(numrDocFiscal.toString());
	}

	@Override
	public void setSerie(Integer serie) {
		tNFe.getInfNFe().getIde().setSerie(serie.toString());
	}

	@Override
	public UF getUfReceptora() {
		// The UF is resolved from its IBGE numeric code, whereas getUfDestinatario and
		// getUFEmitente resolve from the state abbreviation.
		return UF.fromCodigo(tNFe.getInfNFe().getIde().getCUF().toString());
	}

	@Override
	public void setUfReceptora(UF uf) {
		tNFe.getInfNFe().getIde().setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		final TAmb.Enum tamb = tNFe.getInfNFe().getIde().getTpAmb();
		// A missing tpAmb yields null instead of an exception.
		return tamb != null ? TIPO_AMBIENTE.fromValue(tamb.intValue()) : null;
	}

	@Override
	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		tNFe.getInfNFe().getIde().setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
	}

	@Override
	public UCpfCnpj getCnpjEmit() {
		final Emit emit = tNFe.getInfNFe().getEmit();
		// A CNPJ takes precedence; a CPF is used only when no CNPJ is set, and null is returned
		// when neither is present.
		if (emit.isSetCNPJ())
			return new UCpfCnpj(emit.getCNPJ());
		else if (emit.isSetCPF()) {
			return new UCpfCnpj(emit.getCPF());
		} else
			return null;
	}

	@Override
	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		final Emit emit = tNFe.getInfNFe().getEmit();
		emit.setCNPJ(cnpjEmit.getNoMask());
		if (emit.isSetCPF())
			emit.unsetCPF();
	}

	@Override
	public String getRazaoSocialDest() {
		return tNFe.getInfNFe().getDest().getXNome();
	}

	@Override
	public String getRazaoSocialEmit() {
		return tNFe.getInfNFe().getEmit().getXNome();
	}

	@Override
	public void setRazaoSocialDest(String razaoSocialDest) {
		// A null destination name is silently ignored, while setRazaoSocialEmit and setMunicipio
		// throw IllegalArgumentException on null; non-null values are trimmed.
		if (razaoSocialDest != null)
			tNFe.getInfNFe().getDest().setXNome(razaoSocialDest.trim());
	}

	@Override
	public void setRazaoSocialEmit(String razaoSocialEmit) {
		if (razaoSocialEmit == null)
			throw new IllegalArgumentException(razaoSocialEmit);
		tNFe.getInfNFe().getEmit().setXNome(razaoSocialEmit.trim());
	}

	@Override
	public String getMunicipio() {
		return tNFe.getInfNFe().getEmit().getEnderEmit().getXMun();
	}

	@Override
	public void setMunicipio(String municipio) {
		if (municipio == null)
			throw new IllegalArgumentException(municipio);
		tNFe.getInfNFe().getEmit().getEnderEmit().setXMun(municipio.trim());
	}

	/**
	 * @return Retorna o codigo hash, para identificar unicamente o arquivo XML.
	 */
	@Override
	public String getDigestValue() {
		SignatureType sig = null;
		// An unsigned note has no Signature element, so null is returned instead of a digest.
		sig = tNFe.getSignature();

		if (sig == null) {
			return null;
		}

		return XmlBeanUtil.getDigestValue(sig.getSignedInfo().getReference().getDigestValue());
	}

	/** Metodo irrelevante para NFE */
	@Override
	public void setDigestValue(String digestValue) {
		// Always throws, because the digest is read only from the signature.
		throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
	}

	@Override
	public String getXmlContingenciaString() {
		// A normal-emission note is serialized as if it were type 2 for this string alone; getXml
		// restores the stored type afterwards, so the note is left unchanged.
		if (getTipoEmissao() == TIPO_EMISSAO.SEFAZ_NORMAL) {
			// conteudo passado nao estah contigenciado, entao vou setar a
			// contigencia para a montagem da string,
			// mas nao vou salvar isso aqui
			return getXml(TpEmis.X_2);
		} else {
			return getXml(tNFe.getInfNFe().getIde().getTpEmis());
		}
	}

	@Override
	public String getXmlNormalString() {
		TpEmis.Enum tp = tNFe.getInfNFe().getIde().getTpEmis();
		// Types 1 and 3 are kept and any other type is serialized as 1; for example, a note stored
		// as type 2 produces XML with tpEmis 1 while the stored value stays 2.
		if (tp != TpEmis.X_1 && tp != TpEmis.X_3) {
			tp = TpEmis.X_1;
		}
		return getXml(tp);
	}

	private String getXml(TpEmis.Enum pTpEmis) {
		Ide ide = tNFe.getInfNFe().getIde();
		// The original type is saved first so it can be written back after serialization; if
		// xmlText throws, the restore step is never reached and pTpEmis remains set.
		final TpEmis.Enum tpEmis = ide.getTpEmis();
		// substitui temporariamente o tipo de emissao
		ide.setTpEmis(pTpEmis);
		// gera o XML
		final String xml = XmlBeanUtil.xmlText(nfeDoc);
		// restaura o tipo de emissao original
		ide.setTpEmis(tpEmis);
		return xml;
	}

	@Override
	public TIPO_EMISSAO getTipoEmissao() {
		// The emission-type code is interpreted together with this message's model, since
		// TIPO_EMISSAO.fromValue takes both.
		return TIPO_EMISSAO.fromValue(
				tNFe.getInfNFe().getIde().getTpEmis().toString(),
				this.getModelo());
	}

	@Override
	public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
		tNFe.getInfNFe().getIde().setTpEmis(TpEmis.Enum.forString(tipoEmissao.getValueString()));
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
		return XmlBeanUtil.getEnderecoUmaLinha(tNFe.getInfNFe().getDest().getEnderDest());
	}

	@Override
	public String getTelefoneDest() {
		TEndereco ender = tNFe.getInfNFe().getDest().getEnderDest();
		if (!ender.isSetFone())
			return null;
		return ender.getFone();
	}

	@Override
	public boolean isValid() {
		// False only when construction received a blank xml or a null document.
		if ((this.tNFe == null) || (this.nfeDoc == null))
			return false;
		return true;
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
		// Parses the vNF total text into a Double; getValorTotalNF returns the same text unparsed.
		return Double.parseDouble(this.tNFe.getInfNFe().getTotal().getICMSTot().getVNF());
	}

	@Override
	@Deprecated
	public String getValorTotalNF() {
		return this.tNFe.getInfNFe().getTotal().getICMSTot().getVNF();
	}

	@Override
	public String getObsCont(String xCampo) {
		if (this.tNFe.getInfNFe().isSetInfAdic()) {
			InfAdic adic = this.tNFe.getInfNFe().getInfAdic();
			if (ArrayUtils.isNotEmpty(adic.getObsContArray())) {
				for (InfAdic.ObsCont obs : adic.getObsContArray()) {
					// Field names are compared case-insensitively and the first match wins; null
					// is returned when InfAdic is absent, has no obsCont entries, or has no
					// matching name.
					if (obs.getXCampo().equalsIgnoreCase(xCampo)) {
						return obs.getXTexto();
					}
				}
				return null;
			}
		}
		return null;
	}

	@Override
	public List<Map<String, String>> getObsContList() {
		List<Map<String, String>> lista = new ArrayList<Map<String, String>>();
		if (this.tNFe.getInfNFe().isSetInfAdic()) {
			InfAdic adic = this.tNFe.getInfNFe().getInfAdic();
			if (ArrayUtils.isNotEmpty(adic.getObsContArray())) {
				for (InfAdic.ObsCont obs : adic.getObsContArray()) {
					// Each observation becomes its own single-entry map, so repeated field names
					// are all kept; the list is empty, never null, when there are no observations.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put(obs.getXCampo(), obs.getXTexto());
					lista.add(map);
				}
				return lista;
			}
		}
		return lista;
	}

	@Override
	public List<UCpfCnpj> getCnpjDestinatariosEmail() {
		ArrayList<UCpfCnpj> cnpjs = new ArrayList<UCpfCnpj>();
		// A destination CPF is added only when there is no valid 14-character CNPJ, so at most one
		// destination identifier enters the list.
		UCpfCnpj dest = this.getCnpjDest();
		if (dest != null) {
			cnpjs.add(dest);
		} else {
			dest = this.getCpfDest();
			if (dest != null) {
				cnpjs.add(dest);
			}
		}
		InfNFe.Transp transp = tNFe.getInfNFe().getTransp();
		if (transp.isSetTransporta()) {
			// A carrier CNPJ is added only when it is valid and differs from the emitter's
			// unmasked document; otherwise a valid carrier CPF is tried. A carrier equal to the
			// destination is not deduplicated.
			if (transp.getTransporta().isSetCNPJ() &&
					UCpfCnpj.isValidCNPJ(transp.getTransporta().getCNPJ())
					&& !transp.getTransporta().getCNPJ().equals(getCnpjEmit().getNoMask())) {
				cnpjs.add(new UCpfCnpj(transp.getTransporta().getCNPJ()));
			} else if (transp.getTransporta().isSetCPF() &&
					UCpfCnpj.isValidCpf(transp.getTransporta().getCPF())) {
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
		return Integer.parseInt(this.tNFe.getInfNFe().getDest().getEnderDest().getCMun());
	}

	@Override
	public Integer getCodigoMunicipioFG() {
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getCMunFG());
	}

	@Override
	public Integer getFinalidade() {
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
		return UF.fromSigla(this.tNFe.getInfNFe().getDest().getEnderDest().getUF().toString());
	}

	/* ENVIO */

	@Override
	public String montarXmlLote(Long idLote) {
		// Builds the batch envelope with the note's own version and the given lot id, holding this
		// single note.
		final EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(
				new XmlOptions().setDocumentType(EnviNFeDocument.type));
		final TEnviNFe envi = enviDoc.addNewEnviNFe();

		envi.setVersao(this.getVersao());
		envi.setIdLote(idLote.toString());
		envi.setNFeArray(new TNFe[] { this.nfeDoc.getNFe() });

		// A declaracao do namespace deve ser no elemento NFe para forcar que
		// apenas as NFe tenham namespace.
		return XmlBeanUtil.xmlText(enviDoc).replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
	}

	/* RETORNO */
	public RetConsReciNFeDocument montarRetConsReci() {
		// Builds a receipt-query response from stored state instead of calling the authority; the
		// lot-level status goes on the outer element and the message-level status on the protocol,
		// and optional values are skipped when null.
		final RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
		final TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
		ELotePojo elote = lme.getLote();
		if (elote.getRetornoProcLote() != null) {
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}

		// Version, UF and environment come from eme, not from tNFe, so this depends on eme
		// describing the same note.
		ret.setCUF(TCodUfIBGE.Enum.forString(eme.getUfReceptora().getCodIbgeString()));
		if (elote.getNumrRecibo() != null)
			ret.setNRec(elote.getNumrRecibo().toString());
		ret.setTpAmb(XmlBeanUtil.getAmbiente(eme.getAmbiente()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(eme.getVersao());

		// Dados do protocolo
		final TProtNFe prot = ret.addNewProtNFe();
		prot.setVersao(eme.getVersao());

		final TProtNFe.InfProt inf = prot.addNewInfProt();
		inf.setChNFe(eme.getChaveAcessoString());
		if (lme.getRetornoProcessamentoSefaz() != null) {
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}
		if (elote.getDataHoraProcessamento() != null) {
			// The processing timestamp is wrapped in a Calendar using the JVM default time zone.
			Calendar cal = Calendar.getInstance();
			cal.setTime(elote.getDataHoraProcessamento());
			inf.setDhRecbto(cal);
		}
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));

		if (lme.getNProtAutorizacao() != null) {
			// When a protocol number exists, it is used both as the protocol number and, prefixed
			// with "ID", as the element Id.
			inf.setId("ID" + lme.getNProtAutorizacao().toString());
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}

		inf.setTpAmb(TAmb.Enum.forString(eme.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());

		return retDoc;
	}

	private NfeProcDocument montarProcNfe(TProtNFe protnfe) {
		// An empty application version is replaced with "1" on the passed protocol itself, so the
		// element always carries a value.
		if (StringUtils.isBlank(protnfe.getInfProt().getVerAplic()))
			protnfe.getInfProt().setVerAplic("1");
		final NfeProcDocument procDoc = NfeProcDocument.Factory.newInstance();
		final TNfeProc proc = procDoc.addNewNfeProc();
		// The processed document pairs this note with the protocol under the note's own version.
		proc.setVersao(tNFe.getInfNFe().getVersao());
		proc.setNFe(tNFe);
		proc.setProtNFe(protnfe);
		return procDoc;
	}

	@Override
	public XmlObject montarProc() {
		final RetConsReciNFeDocument ret = montarRetConsReci();
		// montarRetConsReci always adds exactly one protocol, so index 0 is that protocol.
		return montarProcNfe(ret.getRetConsReciNFe().getProtNFeArray(0));
	}

	@Override
	public String montarProcString() {
		return XmlBeanUtil.procToString(this.montarProc());
	}

	@Override
	public ELotePojo montarLoteFromProc(String xml) throws ValidacaoException {
		NfeProcDocument proc;
		try {
			// Malformed input is rethrown as an unchecked RuntimeException, not as
			// ValidacaoException, so callers catching only the checked exception will not see it.
			proc = NfeProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NfeProcDocument.type));
		} catch (XmlException e1) {
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}

		TNFe tnfe = proc.getNfeProc().getNFe();

		// criando um lote fake, para reutilizar a logica
		ELoteNFe elote = new ELoteNFe(this.getModelo());
		// Builds a stand-alone lot unrelated to this instance's tNFe; lmes.get(0) relies on montar
		// having filled the message list.
		elote.montar();

		List<ENFeLoteNFePojo> lmes = elote.getListLoteMensagemEletronica();
		elote.setIdLoteERP(1L);
		ENFeLoteNFePojo lme = lmes.get(0);

		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		eme.setXmlObject(tnfe);
		// The parsed note is bound to the new message so its key and fields come from the
		// processed XML.
		eme.ligarAoXml(true);

		TProtNFe.InfProt infProt = proc.getNfeProc().getProtNFe().getInfProt();
		// cStat is parsed as an int, so a non-numeric status throws NumberFormatException before
		// the authorization check runs.
		lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
		elote.setVersaoAplicativoSefaz(infProt.getVerAplic());

		Mensagem cstat = lme.getRetornoProcessamentoSefaz();
		// Any status that is not a homologated authorization aborts with ValidacaoException, and
		// the lot is not returned.
		if (!cstat.isAutorizacaoHomologada()) {
			String msg = String.format("O documento '%s' está com status diferente de autorizado: %s",
					eme.getChaveAcessoString(), cstat.getDescricao());
			throw new ValidacaoException(msg);
		}

		if (infProt.isSetNProt()) {
			lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt()));
		} else {
			log.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
		}
		// The single receipt timestamp fills every processing, sending and receipt time on the
		// lot, both server and local.
		Date time = infProt.getDhRecbto().getTime();
		elote.setDataHoraProcessamento(time);
		elote.setDataHoraProcessamentoLocal(time);
		elote.setDataHoraEnvio(time);
		elote.setDataHoraRecibo(time);
		elote.setDataHoraReciboLocal(time);

		// The custom content is cleared and tagged with a fixed type string so later handling
		// treats it as plain authority output.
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
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}

		// Follows the same pattern as montarLoteFromProc, but the message is never bound to a
		// note, so the key shown in errors and warnings comes from whatever state montar left in
		// eme.
		TRetCancNFe.InfCanc infCanc = proc.getProcCancNFe().getRetCancNFe().getInfCanc();
		// criando um lote fake, para reutilizar a logica
		ELoteNFe elote = new ELoteNFe(this.getModelo());
		elote.montar();

		List<ENFeLoteNFePojo> lmes = elote.getListLoteMensagemEletronica();
		elote.setIdLoteERP(1L);
		ENFeLoteNFePojo lme = lmes.get(0);

		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

		// As with the authorization path, a non-numeric cStat throws NumberFormatException.
		lme.setCodigoRetornoCancelamento(Integer.parseInt(infCanc.getCStat()));
		elote.setVersaoAplicativoSefaz(infCanc.getVerAplic());

		Mensagem cstat = lme.getRetornoCancelamento();
		// Only a homologated cancellation is accepted; any other status throws ValidacaoException.
		if (!cstat.isCancelamentoHomologado()) {
			String msg = String.format("O documento '%s' está com status diferente de cancelamento homologado: %s",
					eme.getChaveAcessoString(), cstat.getDescricao());
			throw new ValidacaoException(msg);
		}

		if (infCanc.isSetNProt()) {
			lme.setNProtCancelamento(Long.parseLong(infCanc.getNProt()));
		} else {
			log.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
		}

		// The receipt time is used as both the send date and the cancellation date.
		Date time = infCanc.getDhRecbto().getTime();
		lme.setDataEnvioCancelamento(time);
		lme.setDataCancelamento(time);
		// The full input XML is kept as the cancellation document.
		lme.setXmlCancelamentoString(xml);

		eme.setXmlConteudoCustomizado("");
		eme.setTipoConteudoCustomizado("tpcustom-nfe-sefaz");
		return elote;
	}

	@Override
	public String getEmailDest() {
		// Always null; this model exposes no destination e-mail.
		return null;
	}

	@Override
	public UF getUFEmitente() {
		return UF.fromSigla(tNFe.getInfNFe().getEmit().getEnderEmit().getUF().toString());
	}

	@Override
	public Integer getTpNF() {
		return Integer.valueOf(this.tNFe.getInfNFe().getIde().getTpNF().toString());
	}

	@Override
	public String getIeDest() {
		return this.tNFe.getInfNFe().getDest().getIE();
	}

	@Override
	public String getRazaoSocialTransp() {
		Transporta transporta = this.tNFe.getInfNFe().getTransp().getTransporta();
		// XMLBeans returns null for an absent carrier element, so a note without a carrier yields
		// null.
		if (transporta == null)
			return null;
		return transporta.getXNome();
	}

	@Override
	public UCpfCnpj getCpfCnpjTransp() {
		Transporta transporta = this.tNFe.getInfNFe().getTransp().getTransporta();
		if (transporta == null)
			return null;
		String cnpj;
		if (transporta.isSetCNPJ())
			cnpj = transporta.getCNPJ();
		else if (transporta.isSetCPF()) {
			cnpj = transporta.getCPF();
		} else
			return null;
		// Accepts either a trimmed 14-character CNPJ or an 11-character CPF; any other length
		// returns null.
		return !(StringUtils.isBlank(cnpj)) && (cnpj.trim().length() == 14 || cnpj.trim().length() == 11)
				? new UCpfCnpj(cnpj.trim()) : null;
	}

	@Override
	public Date getDataHoraEntradaContingencia() {
		// Contingency entry time and justification are not supported here: the getters return null
		// and the setters ignore their input.
		return null;
	}

	@Override
	public void setDataHoraEntradaContingencia(Date dh) {

	}

	@Override
	public String getJustificativa() {
		return null;
	}

	@Override
	public void setJustificativa(String justificativa) {

	}

	@Override
	public Set<String> getChavesAcessoNFesReferenciadas() {
		Set<String> chavesAcessoNFesRelacionadas = new HashSet<>();
		// The set keeps one copy of each referenced key, in no defined order.
		for (TNFe.InfNFe.Ide.NFref ref : tNFe.getInfNFe().getIde().getNFrefArray()) {
			chavesAcessoNFesRelacionadas.add(ref.getRefNFe());
		}
		return chavesAcessoNFesRelacionadas;
	}

	@Override
	public String getXPed() {
		Compra compra = tNFe.getInfNFe().getCompra();
		if (compra != null) {
			return compra.getXPed();
		}
		return null;
	}

	@Override
	public String getDataEmissaoString() {
		return tNFe.getInfNFe().getIde().getDEmi();
	}

	@Override
	public String getTimeDataEmissaoString() {
		// Converts the emission date string using the time zone of the emitter's UF.
		return Timezone.getTimezone(this.getDataEmissaoString(), this.getUFEmitente());
	}

	@Override
	public List<Duplicata> getDuplicatas() {
		Cobr cobr = tNFe.getInfNFe().getCobr();
		// Returns an immutable empty list when there is no billing section or no installments;
		// otherwise each installment becomes a Duplicata with its parsed due date and Double
		// value, in document order.
		if (cobr != null && cobr.getDupArray() != null && cobr.getDupArray().length > 0) {
			List<Duplicata> duplicatas = new ArrayList<Duplicata>();
			Arrays.asList(cobr.getDupArray())
					.forEach(d -> duplicatas.add(new Duplicata(d.getNDup(),
							Data.asDate(d.getDVenc()), Double.parseDouble(d.getVDup()))));
			return duplicatas;
		}
		return Collections.emptyList();
	}

}
