/*
 * Adapts a CT-e 3.00 XMLBeans tree (a CTeDocument holding one TCTe) to the ECTe entity API, so the
 * rest of the program reads and edits the transport document through plain getters and setters.
 * The newInstance factories build the wrapper from XML text, from a TCTe, or from a ready
 * document, and every accessor then walks tCTe.getInfCte(). The serializers turn the same tree
 * into XML text for normal or contingency sending and for a submission batch. The montar* methods
 * go both ways: they build a receipt-query reply and a CTe-plus-protocol envelope from the lot
 * state held by eme, and they rebuild new lot entities from such an envelope.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.cte.entidade.ECTe;
import br.com.zenmeren.cte.entidade.ECTeLoteCTe;
import br.com.zenmeren.cte.entidade.ELoteCTe;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtilCte;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.DataFormato;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.cte3_00.CTeDocument;
import br.inf.portalfiscal.cte3_00.CteProcDocument;
import br.inf.portalfiscal.cte3_00.EnviCTeDocument;
import br.inf.portalfiscal.cte3_00.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte3_00.TAmb;
import br.inf.portalfiscal.cte3_00.TCTe;
import br.inf.portalfiscal.cte3_00.TCodUfIBGE;
import br.inf.portalfiscal.cte3_00.TEndereco;
import br.inf.portalfiscal.cte3_00.TEnviCTe;
import br.inf.portalfiscal.cte3_00.TImp;
import br.inf.portalfiscal.cte3_00.TProtCTe;
import br.inf.portalfiscal.cte3_00.TRetConsReciCTe;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

public class ECTeXbean_3_00 extends ECTe implements MensagemEletronicaXmlCte {

	private static final long serialVersionUID = -1501354488519750873L;

    private static Logger log = Logger.getLogger(ECTeXbean_3_00.class);

	/**
	 * Root of the CT-e content that every accessor reads and writes; null when the wrapper was
	 * built from null XML or a null document.
	 */
	private final TCTe tCTe;
	
	/**
	 * Document that owns tCTe; it is what gets serialized, so edits made through tCTe show up in
	 * its XML text.
	 */
	private CTeDocument cteDoc;
	
	/**
	 * Message entity whose current lot supplies status, receipt, protocol and timestamps to
	 * montarRetConsReciCte; only that path reads it.
	 */
	private final EMensagemEletronicaPojo eme;

	/**
	 * A null xml yields a null document, so tCTe stays null and isValid reports false. Parsing
	 * pins the document type so the text must have a CTe root.
	 */
	private ECTeXbean_3_00 (String xml, EMensagemEletronicaPojo eme) throws XmlException {
		this(xml != null ? CTeDocument.Factory.parse(
				xml, new XmlOptions().setDocumentType(CTeDocument.type)) : null, eme );
	}

	/**
	 * Places the given TCTe into a fresh document, then reads the child back, so tCTe refers to
	 * the node the document holds rather than the argument; serializing cteDoc therefore reflects
	 * later edits made through tCTe.
	 */
	private ECTeXbean_3_00 (TCTe tCTe, EMensagemEletronicaPojo eme) {
		this.eme = eme;
		this.cteDoc = CTeDocument.Factory.newInstance(
				new XmlOptions().setDocumentType(CTeDocument.type));
		cteDoc.setCTe(tCTe);
		this.tCTe = cteDoc.getCTe();
	}

	/**
	 * Keeps the caller's document as is; a null document leaves both fields null.
	 */
	private ECTeXbean_3_00(CTeDocument cteDoc, EMensagemEletronicaPojo eme) {
		this.cteDoc = cteDoc;
		this.eme = eme;
		this.tCTe = cteDoc != null ? cteDoc.getCTe() : null;
	}

	/**
	 * Turns the XMLBeans parse failure into XbeanParseException, so callers handle one checked
	 * type for malformed text.
	 */
	public static ECTeXbean_3_00 newInstance(String xml, EMensagemEletronicaPojo eme) throws XbeanParseException {
		try {
			return new ECTeXbean_3_00(xml, eme);
		} catch (XmlException e) {
			throw new XbeanParseException(e);
		}
	}

	public static ECTeXbean_3_00 newInstance(TCTe tCTe, EMensagemEletronicaPojo eme) {
		return new ECTeXbean_3_00(tCTe, eme);
	}

	public static ECTeXbean_3_00 newInstance(CTeDocument cteDoc, EMensagemEletronicaPojo eme) {
		return new ECTeXbean_3_00(cteDoc, eme);
	}

	@Override
	public String getJustificativa() {
		return tCTe.getInfCte().getIde().getXJust();
	}

	@Override
	public void setJustificativa(String justificativa) {
		// A blank reason removes the xJust element entirely, via set to null and then unset,
		// instead of writing an empty element.
		if (StringUtils.isNotBlank((justificativa))) {
			tCTe.getInfCte().getIde().setXJust(justificativa);
		} else {
			tCTe.getInfCte().getIde().setXJust(null);
			tCTe.getInfCte().getIde().unsetXJust();
		}
	}

	@Override
	public Date getDataHoraEntradaContingencia() {
		String dh = tCTe.getInfCte().getIde().getDhCont();
		if (StringUtils.isBlank(dh)) return null;
		return Data.toDate(dh, "yyyy-MM-dd'T'HH:mm:ss");
	}

	@Override
	public void setDataHoraEntradaContingencia(Date dh) {
		// Written with the offset pattern; a null date removes dhCont in the same way
		// setJustificativa removes xJust.
		if (dh != null) {
			tCTe.getInfCte().getIde().setDhCont(DataFormato._YYYY_MM_DD_T_HH_MM_SS_XXX.format(dh));
		} else {
			tCTe.getInfCte().getIde().setDhCont(null);
			tCTe.getInfCte().getIde().unsetDhCont();
		}
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		// The key is rebuilt from the current infCte fields, tpEmis included, each time it is
		// called, so it tracks later edits to those fields.
		return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcessoComTpEmis(tCTe.getInfCte()), getVersaoMe());
	}

	@Override
	public UCpfCnpj getCnpjDest() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getDest() != null && 
				StringUtils.isNotBlank(tCTe.getInfCte().getDest().getCNPJ()) ) {
			return new UCpfCnpj(tCTe.getInfCte().getDest().getCNPJ());
		} else {
			return null;
		}
	}

	@Override
	public UCpfCnpj getCpfDest() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getDest() != null && 
				StringUtils.isNotBlank(tCTe.getInfCte().getDest().getCPF())  ) {
			return new UCpfCnpj(tCTe.getInfCte().getDest().getCPF());
		} else {
			return null;
		}
	}

	@Override
	public UCpfCnpj getCnpjTomador() {
		// Codes 0 to 3 reuse the sender, shipper, receiver and recipient lookups; code 4 reads the
		// identifiers stored in toma4 itself. Case 4 without a CNPJ falls through to the final
		// return null, as does any other code.
		switch( getTomador() ) {
		case 0: return getCnpjRem();
		case 1: return getCnpjExped();
		case 2: return getCnpjReceb();
		case 3: return getCnpjDest();
		case 4: 
			if( tCTe != null && tCTe.getInfCte() != null && 
					tCTe.getInfCte().getIde().getToma4() != null &&
					tCTe.getInfCte().getIde().getToma4().getCNPJ() != null) {
				return new UCpfCnpj(tCTe.getInfCte().getIde().getToma4().getCNPJ());
			}
		}
		return null;
	}

	@Override
	public UCpfCnpj getCpfTomador() {
		// Same code mapping as getCnpjTomador, applied to the CPF identifiers.
		switch( getTomador() ) {
		case 0: return getCpfRem();
		case 1: return getCpfExped();
		case 2: return getCpfReceb();
		case 3: return getCpfDest();
		case 4: 
			if( tCTe != null && tCTe.getInfCte() != null && 
					tCTe.getInfCte().getIde().getToma4() != null &&
					tCTe.getInfCte().getIde().getToma4().getCPF() != null) {
				return new UCpfCnpj(tCTe.getInfCte().getIde().getToma4().getCPF());
			}
		}
		return null;
	}

	
	public TCTe.InfCte.Rem getRemetente() {
		return tCTe.getInfCte().getRem();
	}

	public TCTe.InfCte.Exped getExpedidor() {
		return tCTe.getInfCte().getExped();
	}

	public TCTe.InfCte.Receb getRecebedor() {
		return tCTe.getInfCte().getReceb();
	}

	public TCTe.InfCte.Dest getDestinatario() {
		return tCTe.getInfCte().getDest();
	}

	public TCTe.InfCte.Ide.Toma4 getToma4() {
		return tCTe.getInfCte().getIde().getToma4();
	}

	@Override
	public String getTomadorIE() {
		// Returns the state registration of whichever party getTomador names; a missing party
		// gives null rather than an exception.
		switch( getTomador() ) {
		case 0: return getRemetente() != null ? getRemetente().getIE() : null;
		case 1: return getExpedidor() != null ? getExpedidor().getIE() : null;
		case 2: return getRecebedor() != null ? getRecebedor().getIE() : null;
		case 3: return getDestinatario() != null ? getDestinatario().getIE() : null;
		case 4: return getToma4() != null ? getToma4().getIE() : null;
		}
		return null;
	}

	@Override
	public UF getTomadorUF() {
		// Each branch reads the party's own address element and converts its UF enum text to a UF
		// by sigla; a present party is expected to carry that address.
		switch( getTomador() ) {
		case 0: return getRemetente() != null ? 
				UF.fromSigla(getRemetente().getEnderReme().getUF().toString()) : null;
		case 1: return getExpedidor() != null ? 
				UF.fromSigla(getExpedidor().getEnderExped().getUF().toString()) : null;
		case 2: return getRecebedor() != null ? 
				UF.fromSigla(getRecebedor().getEnderReceb().getUF().toString()) : null;
		case 3: return getDestinatario() != null ? 
				UF.fromSigla(getDestinatario().getEnderDest().getUF().toString()) : null;
		case 4: return getToma4() != null ? 
				UF.fromSigla(getToma4().getEnderToma().getUF().toString()) : null;
		}
		return null;
	}

	@Override
	public UCpfCnpj getCnpjRem() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getRem() != null && 
				StringUtils.isNotBlank(tCTe.getInfCte().getRem().getCNPJ())) {
			return new UCpfCnpj(tCTe.getInfCte().getRem().getCNPJ());
		} else {
			return null;
		}
	}

	@Override
	public UCpfCnpj getCpfRem() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getRem() != null && 
				StringUtils.isNotBlank(tCTe.getInfCte().getRem().getCPF())) {
			return new UCpfCnpj(tCTe.getInfCte().getRem().getCPF());
		} else {
			return null;
		}
	}

	@Override
	public UCpfCnpj getCnpjExped() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getExped() != null && 
				StringUtils.isNotBlank(tCTe.getInfCte().getExped().getCNPJ())) {
			return new UCpfCnpj(tCTe.getInfCte().getExped().getCNPJ());
		} else {
			return null;
		}
	}

	@Override
	public UCpfCnpj getCpfExped() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getExped() != null && 
				StringUtils.isNotBlank(tCTe.getInfCte().getExped().getCPF())) {
			return new UCpfCnpj(tCTe.getInfCte().getExped().getCPF());
		} else {
			return null;
		}
	}

	@Override
	public UCpfCnpj getCnpjReceb() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getReceb() != null && 
				StringUtils.isNotBlank(tCTe.getInfCte().getReceb().getCNPJ())) {
			return new UCpfCnpj(tCTe.getInfCte().getReceb().getCNPJ());
		} else {
			return null;
		}
	}

	@Override
	public UCpfCnpj getCpfReceb() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getReceb() != null && 
				StringUtils.isNotBlank(tCTe.getInfCte().getReceb().getCPF())) {
			return new UCpfCnpj(tCTe.getInfCte().getReceb().getCPF());
		} else {
			return null;
		}
	}

	@Override
	public UF getUfInicioServico() {
		// UFIni, UFFim and UFEnv hold state abbreviations, so they go through UF.fromSigla;
		// compare cUF in getUfReceptora, which is a numeric code.
		return UF.fromSigla(tCTe.getInfCte().getIde().getUFIni().toString());
	}

	@Override
	public UF getUfFimServico() {
		return UF.fromSigla(tCTe.getInfCte().getIde().getUFFim().toString());
	}

	@Override
	public UF getUfEmitenteServico() {
		return UF.fromSigla(tCTe.getInfCte().getIde().getUFEnv().toString());
	}

	@Override
	public Date getDataEmissao() {
		return Data.parseDataXmlWithNoTimezone(tCTe.getInfCte().getIde().getDhEmi());
	}

	@Override
	public Integer getNumrDocumentoFiscal() {
		// nCT is kept as text in the XML; a non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(tCTe.getInfCte().getIde().getNCT());
	}

	@Override
	public Integer getSerie() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getSerie());
	}

	@Override
	public void setChaveAcesso(ChaveAcesso chave) {
		// The Id attribute is "CTe" followed by the unmasked key, and cCT and cDV are copied from
		// the same key, so the three stay consistent with each other.
		TCTe.InfCte inf = tCTe.getInfCte();
		inf.setId(new StringBuilder("CTe").append(chave.getNoMask()).toString());
		inf.getIde().setCCT(chave.getCodigoNumerico());
		inf.getIde().setCDV(chave.getDv());
	}

	@Override
	public void setCnpjDest(UCpfCnpj cnpjDest) {
		// The recipient holds either a CNPJ or a CPF, so the other one is unset first; with no
		// dest element the call does nothing.
		TCTe.InfCte.Dest dest = tCTe.getInfCte().getDest();
		if (dest != null) {
			if (dest.isSetCPF()) dest.unsetCPF();
			dest.setCNPJ(cnpjDest.getNoMask());
		}
	}

	@Override
	public void setCpfDest(UCpfCnpj cpfDest) {
		TCTe.InfCte.Dest dest = tCTe.getInfCte().getDest();
		if (dest != null) {
			if (dest.isSetCNPJ()) dest.unsetCNPJ();
			dest.setCPF(cpfDest.getNoMask());
		}
	}

	@Override
	public void setDataEmissao(Date dataEmissao) {
		// After the date changes, xmlModificado from the base class is called with the current
		// emission type.
		tCTe.getInfCte().getIde().setDhEmi(
				DataFormato._YYYY_MM_DD_T_HH_MM_SS_XXX.format(dataEmissao));
		xmlModificado(getTipoEmissao());
	}

	@Override
	public void setNumrDocumentoFiscal(Integer numrDocFiscal) {
		tCTe.getInfCte().getIde().setNCT(numrDocFiscal.toString());
	}

	@Override
	public void setSerie(Integer serie) {
		tCTe.getInfCte().getIde().setSerie(serie.toString());
	}

	@Override
	public UF getUfReceptora() {
		// cUF carries the IBGE numeric state code, so it is mapped with fromCodigo; setUfReceptora
		// writes it back from the UF's IBGE code string.
		return UF.fromCodigo(tCTe.getInfCte().getIde().getCUF().toString());
	}

	@Override
	public void setUfReceptora(UF uf) {
		tCTe.getInfCte().getIde().setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
	}
	
	@Override
	public TIPO_AMBIENTE getAmbiente() {
		TAmb.Enum tamb = tCTe.getInfCte().getIde().getTpAmb();
		return tamb != null ? TIPO_AMBIENTE.fromValue(tamb.toString()) : null;
	}
	
	@Override
	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		tCTe.getInfCte().getIde().setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
	}

	@Override
	public UCpfCnpj getCnpjEmit() {
		// Despite the name, a CPF is returned when the emitter has one set, and the CNPJ
		// otherwise.
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getEmit() != null) {
			if (tCTe.getInfCte().getEmit().isSetCPF()) {
				return new UCpfCnpj(tCTe.getInfCte().getEmit().getCPF());
			} else {
				return new UCpfCnpj(tCTe.getInfCte().getEmit().getCNPJ());
			}
		} else {
			return null;
		}
	}

	@Override
	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		TCTe.InfCte.Emit emit = tCTe.getInfCte().getEmit();
		emit.setCNPJ(cnpjEmit.getNoMask());
	}

	@Override
	public String getRazaoSocialDest() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getDest() != null) {
			return tCTe.getInfCte().getDest().getXNome();
		} else {
			return null;
		}
	}
	
	@Override
	public Integer getTomador() {
		return tCTe.getInfCte().getIde().getToma3() != null &&
				tCTe.getInfCte().getIde().getToma3().getToma() != null ?
						Integer.valueOf(tCTe.getInfCte().getIde().getToma3().getToma().toString()) :
						(tCTe.getInfCte().getIde().getToma4() != null &&
						tCTe.getInfCte().getIde().getToma4().getToma() != null ?
								Integer.valueOf(tCTe.getInfCte().getIde().getToma4().getToma().toString()) : null);
	}
	
	@Override
	public String getRazaoSocialTomador() {
		switch( getTomador() ) {
		case 0: return getRazaoSocialRem();
		case 1: return getRazaoSocialExped();
		case 2: return getRazaoSocialReceb();
		case 3: return getRazaoSocialDest();
		case 4: return tCTe.getInfCte().getIde().getToma4().getXNome();
		}
		return null;
	}

	@Override
	public String getRazaoSocialRem() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getRem() != null) {
			return tCTe.getInfCte().getRem().getXNome();
		} else {
			return null;
		}
	}

	@Override
	public String getRazaoSocialExped() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getExped() != null) {
			return tCTe.getInfCte().getExped().getXNome();
		} else {
			return null;
		}
	}

	@Override
	public String getRazaoSocialReceb() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getReceb() != null) {
			return tCTe.getInfCte().getReceb().getXNome();
		} else {
			return null;
		}
	}

	@Override
	public String getRazaoSocialEmit() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getEmit() != null) {
			return tCTe.getInfCte().getEmit().getXNome();
		} else {
			return null;
		}
	}

	@Override
	public void setRazaoSocialDest(String razaoSocialDest) {
		// A null name leaves the current xNome untouched; other values are trimmed before they are
		// stored.
		if (razaoSocialDest != null) {
			tCTe.getInfCte().getDest().setXNome(razaoSocialDest.trim());
		}
	}

	@Override
	public void setRazaoSocialEmit(String razaoSocialEmit) {
		// Unlike setRazaoSocialDest, null is rejected here with IllegalArgumentException.
		if (razaoSocialEmit == null) throw new IllegalArgumentException(razaoSocialEmit);
		tCTe.getInfCte().getEmit().setXNome(razaoSocialEmit.trim());
	}

	@Override
	public String getMunicipioEmitente()
	{
		return getMunicipio();
	}
	
	@Override
	public String getMunicipio()
	{
		return tCTe.getInfCte().getIde().getXMunEnv();
	}
	
	@Override
	public String getCFOP()
	{
		return tCTe.getInfCte().getIde().getCFOP();
	}
	
	@Override
	public String getMunicipioFim()
	{
		return tCTe.getInfCte().getIde().getXMunFim();
	}
	
	@Override
	public String getMunicipioInicio()
	{
		return tCTe.getInfCte().getIde().getXMunIni();
	}

	@Override
	public void setMunicipio(String municipio)
	{
		if (municipio == null) throw new IllegalArgumentException(municipio);
		// Writes the emitter address municipality, whereas getMunicipio reads xMunEnv from ide, so
		// a value set here is not what getMunicipio returns.
		tCTe.getInfCte().getEmit().getEnderEmit().setXMun(municipio.trim());
	}

	@Override
	public String getDigestValue() {
		SignatureType sig = tCTe.getSignature();
		if (sig == null) {
			return null;
		} else {
			// Reads the digest from the first signature reference; an unsigned CTe gives null.
			return XmlBeanUtil.getDigestValue(sig.getSignedInfo().getReference().getDigestValue());
		}
	}

	@Override
	public void setDigestValue(String digestValue) {
		// Always throws; the digest comes only from the signature in the XML.
		throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
	}

	@Override
	public String getXmlContingenciaString() {
		// FSDA maps to tpEmis 5, SVC_RS to 7 and SVC_SP to 8; any other type serializes with the
		// tpEmis already in the tree.
		switch (getTipoEmissao()) {
		case FSDA:
			return getXml(TCTe.InfCte.Ide.TpEmis.X_5);
		case SVC_RS:
			return getXml(TCTe.InfCte.Ide.TpEmis.X_7);
		case SVC_SP:
			return getXml(TCTe.InfCte.Ide.TpEmis.X_8);
		default:
			return getXml(tCTe.getInfCte().getIde().getTpEmis());
		}
	}

	@Override
	public String getXmlNormalString() {
		return getXml(TCTe.InfCte.Ide.TpEmis.X_1);
	}

	/**
	 * Swaps tpEmis in the shared tree only for the length of the serialization and then puts the
	 * previous value back, so the stored emission type is unchanged once the call returns
	 * normally.
	 */
	private String getXml(TCTe.InfCte.Ide.TpEmis.Enum pTpEmis) {
		TCTe.InfCte.Ide ide = tCTe.getInfCte().getIde();
		TCTe.InfCte.Ide.TpEmis.Enum tpEmis = ide.getTpEmis();
		ide.setTpEmis(pTpEmis);
		String xml = XmlBeanUtil.xmlText(cteDoc);
		ide.setTpEmis(tpEmis);
		return xml;
	}

	@Override
	public TIPO_EMISSAO getTipoEmissao() {
		// The model from getModelo is passed along with the tpEmis code, so the same code may map
		// to different TIPO_EMISSAO values per model.
		return TIPO_EMISSAO.fromValue(tCTe.getInfCte().getIde().getTpEmis().toString(), getModelo());
	}

	@Override
	public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
		tCTe.getInfCte().getIde().setTpEmis(TCTe.InfCte.Ide.TpEmis.Enum.forString(tipoEmissao.getValueString()));
	}

	@Override
	public CTeDocument getXmlObject() {
		return cteDoc;
	}

	@Override
	public TCTe getTDFeXmlObject() {
		return tCTe;
	}

	@Override
	public String getVersao() {
		return tCTe.getInfCte().getVersao();
	}

	@Override
	public String getEnderecoDestUmaLinha() {
		return getEnderecoUmaLinha(tCTe.getInfCte().getDest().getEnderDest());
	}

	/**
	 * Builds "street, number[, complement], district, city-UF[, CEP]"; for example, street "Rua
	 * A", number "10", no complement, district "Centro", city "Cidade", UF SP and no CEP give "Rua
	 * A, 10, Centro, Cidade-SP". Only the complement and CEP are optional here.
	 */
	public static String getEnderecoUmaLinha(TEndereco ender) {
		StringBuilder sb = new StringBuilder(256);
		sb.append(ender.getXLgr()).append(", ").append(ender.getNro());
		if (ender.isSetXCpl()) {
			sb.append(", ").append(ender.getXCpl());
		}
		sb.append(", ").append(ender.getXBairro()).append(", ").append(ender.getXMun())
		.append("-").append(ender.getUF());
		if (ender.isSetCEP()) {
			sb.append(", ").append(ender.getCEP());
		}
		return sb.toString();
	}

	@Override
	public String getTelefoneDest() {
		TCTe.InfCte.Dest dest = tCTe.getInfCte().getDest();
		return dest.getFone();
	}

	@Override
	public boolean isValid() {
		// Both fields are null together when the wrapper came from null XML or a null document,
		// which is the case this check reports as invalid.
		if (tCTe != null && cteDoc != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getInscricaoEstadualEmit() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getEmit() != null) {
			return tCTe.getInfCte().getEmit().getIE();
		} else {
			return null;
		}
	}

	@Override
	public UF getUfDestinatario() {
		// Reads UFFim, the same element getUfFimServico uses.
		return UF.fromSigla(tCTe.getInfCte().getIde().getUFFim().toString());
	}

	@Override
	public String getObsCont(String xCampo)
	{
		// Returns the text of the first obsCont whose xCampo matches ignoring case; later entries
		// with the same field are not reached.
		if (tCTe.getInfCte().isSetCompl())
		{
			TCTe.InfCte.Compl compl = tCTe.getInfCte().getCompl();
			if (compl.getObsContArray() != null && compl.getObsContArray().length > 0)
			{
				for (TCTe.InfCte.Compl.ObsCont obs : compl.getObsContArray())
				{
					if (obs.getXCampo().equalsIgnoreCase(xCampo))
					{
						return obs.getXTexto();
					}
				}
			}
		}
		
		return null;
	}

	@Override
	public List<Map<String, String>> getObsContList() {
		// Each obsCont becomes its own one-entry map, so order and duplicate field names are kept;
		// with no compl or no entries the list is empty.
		List<Map<String, String>> lista = new ArrayList<Map<String, String>>();

		if (tCTe.getInfCte().isSetCompl()) {
			TCTe.InfCte.Compl adic = tCTe.getInfCte().getCompl();
			if (adic.getObsContArray() != null && adic.getObsContArray().length > 0) {
				for (TCTe.InfCte.Compl.ObsCont obs : adic.getObsContArray()) {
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
	public Double getValorTotal() {
		if (tCTe != null) {
			// vTPrest is decimal text; a malformed value makes parseDouble throw
			// NumberFormatException.
			return Double.parseDouble(tCTe.getInfCte().getVPrest().getVTPrest());
		} else {
			return null;
		}
	}

	@Override
	public List<UCpfCnpj> getCnpjDestinatariosEmail() {
		// Collects the recipient's CNPJ, or its CPF when no CNPJ, then the sender's and receiver's
		// identifier the same way; the shipper is not included and duplicates are not removed, so
		// one party in two roles appears twice.
		ArrayList<UCpfCnpj> cnpjs = new ArrayList<UCpfCnpj>();
		
		UCpfCnpj dest = getCnpjDest();
		if (dest != null) {
			cnpjs.add(dest);
		} else {
			dest = getCpfDest();
			if (dest != null) {
				cnpjs.add(dest);
			}
		}
		
		TCTe.InfCte inf = tCTe.getInfCte();
		if (inf.isSetRem()) {
			TCTe.InfCte.Rem rem = inf.getRem();
			if (rem.isSetCNPJ() && StringUtils.isNotBlank(rem.getCNPJ())) {
				cnpjs.add(new UCpfCnpj(rem.getCNPJ()));
			} else if (rem.isSetCPF() && StringUtils.isNotBlank(rem.getCPF())) {
				cnpjs.add(new UCpfCnpj(rem.getCPF()));
			}
		}
		if (inf.isSetReceb()) {
			TCTe.InfCte.Receb receb = inf.getReceb();
			if (receb.isSetCNPJ() && StringUtils.isNotBlank(receb.getCNPJ())) {
				cnpjs.add(new UCpfCnpj(receb.getCNPJ()));
			} else if (receb.isSetCPF() && StringUtils.isNotBlank(receb.getCPF())) {
				cnpjs.add(new UCpfCnpj(receb.getCPF()));
			}
		}
				
		return cnpjs;
	}

	@Override
	public void setVersaoAplicativoProcessador(String versao) {
		tCTe.getInfCte().getIde().setVerProc(versao);
	}

	@Override
	public Integer getCodigoMunicipioFG() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getCMunEnv().toString());
	}

	@Override
	public Integer getFinalidade() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getTpCTe().toString());
	}

	@Override
	public Integer getFormaPagamento() {
		// CT-e has no payment form here, so this always returns null.
		return null;
	}

	@Override
	public String getNaturezaOperacao() {
		return tCTe.getInfCte().getIde().getNatOp();
	}

	@Override
	public Integer getTipoOperacao() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getTpServ().toString());
	}

	@Override
	public Integer getModal() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getModal().toString());
	}

	@Override
	public String montarXmlLote(Long idLote) {
		EnviCTeDocument enviDoc = EnviCTeDocument.Factory.newInstance();
		TEnviCTe envi = enviDoc.addNewEnviCTe();
		envi.setVersao(this.getVersao());
		envi.setIdLote(idLote.toString());
		// The batch holds exactly this one CTe, taken from the document under the given lot id.
		envi.setCTeArray(new TCTe[] { this.cteDoc.getCTe() });

		// Only bare "<CTe>" start tags are rewritten to carry the CT-e namespace declaration; a
		// CTe tag that already has attributes is left as serialized.
		return XmlBeanUtil.xmlText(enviDoc).replaceAll("<CTe>", 
				"<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">");
	}

	public RetConsReciCTeDocument montarRetConsReciCte() {
		// Expects eme to be set and to have a current lot; ambiente on that lot is read
		// unconditionally further down.
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
		ELotePojo elote = lme.getLote();
		RetConsReciCTeDocument retDoc = RetConsReciCTeDocument.Factory.newInstance();
		TRetConsReciCTe ret = retDoc.addNewRetConsReciCTe();
		// Lot-level status and receipt number are copied only when present, leaving those elements
		// absent otherwise.
		if (elote.getRetornoProcLote() != null) {
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}
		ret.setCUF(TCodUfIBGE.Enum.forString(
				eme.getUfReceptora().getCodIbgeString()));
		if (elote.getNumrRecibo() != null) {
			ret.setNRec(elote.getNumrRecibo().toString());
		}
		ret.setTpAmb(XmlBeanUtilCte.getAmbiente3(elote.getAmbiente()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(elote.getVersao());

		// Exactly one protCTe is added, for this document's key; montarProc relies on that by
		// reading index 0.
		TProtCTe prot = ret.addNewProtCTe();
		prot.setVersao(elote.getVersao());
		TProtCTe.InfProt inf = prot.addNewInfProt();
		inf.setChCTe(eme.getChaveAcessoString());
		if (lme.getRetornoProcessamentoSefaz() != null) {
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}
		if (elote.getDataHoraProcessamento() != null) {
			// The processing time is written in the timezone of the receiving state, taken from
			// eme's UF.
			inf.setDhRecbto(Data.formatarDataXmlRetornoWithTimezone(
					elote.getDataHoraProcessamento(), 
					eme.getUfReceptora().getTimezone()));
		}
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));
		// An authorization protocol takes precedence over a denial protocol; the Id is "ID" plus
		// the protocol number, for example protocol 123 gives Id "ID123". With neither, Id and
		// nProt stay unset.
		if (lme.getNProtAutorizacao() != null) {
			inf.setId(new StringBuilder("ID").append(lme.getNProtAutorizacao().toString()).toString());
			inf.setNProt(lme.getNProtAutorizacao().toString());
		} else if (lme.getNProtDenegacao() != null) {
			inf.setId(new StringBuilder("ID").append(lme.getNProtDenegacao().toString()).toString());
			inf.setNProt(lme.getNProtDenegacao().toString());
		}
		inf.setTpAmb(TAmb.Enum.forString(elote.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());
		return retDoc;
	}

	private CteProcDocument montarProcCte(TProtCTe prot) {
		// Wraps this CTe and the given protocol in a cteProc whose version matches the CTe's
		// infCte version.
		CteProcDocument procDoc = CteProcDocument.Factory.newInstance();
		CteProcDocument.CteProc proc = procDoc.addNewCteProc();
		proc.setVersao(tCTe.getInfCte().getVersao());
		proc.setCTe(tCTe);
		proc.setProtCTe(prot);
		return procDoc;
	}
	
	@Override
	public XmlObject montarProc() {
		RetConsReciCTeDocument ret = montarRetConsReciCte();
		// Builds the full receipt reply only to reuse its single protocol.
		return montarProcCte(ret.getRetConsReciCTe().getProtCTeArray(0));
	}

	@Override
	public String montarProcString() {
		return XmlBeanUtil.procToString(montarProc());
	}
	
	@Override
	public ELotePojo montarLoteFromProc(String xml) throws ValidacaoException {
		CteProcDocument proc;
		try {
			// A parse failure is rethrown unchecked, not as ValidacaoException.
			proc = CteProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CteProcDocument.type));
		} catch (XmlException e1) {
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}
		TCTe cteDoProc = proc.getCteProc().getCTe();
		
		ELoteCTe elote = new ELoteCTe();
		// montar is expected to create the lot with at least one message entry; the first entry
		// receives the parsed CTe.
		elote.montar();
		List<ECTeLoteCTe> lmes = elote.getListLoteMensagemEletronica();
		elote.setIdLoteERP(1L);
		ECTeLoteCTe lme = lmes.get(0);
		// This local eme is the new entry's message, not the field of the same name.
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		eme.setXmlObject(cteDoProc);
		eme.ligarAoXml(true);
		
		// A recipient e-mail becomes custom content for the CTE model; without one the custom
		// content is set to an empty string.
		if (cteDoProc.getInfCte().getDest() != null && cteDoProc.getInfCte().getDest().getEmail() != null) {
			EConteudoCustomizado custom = new EConteudoCustomizado();
			custom.addEmailComModelo(cteDoProc.getInfCte().getDest().getEmail(), MODELO_ME.CTE);
			eme.setXmlConteudoCustomizado(custom.getXmlConteudoCustomizado());
		} else {
			eme.setXmlConteudoCustomizado("");
		}
		
		TProtCTe.InfProt infProt = proc.getCteProc().getProtCTe().getInfProt();
		
		lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
		elote.setVersaoAplicativoSefaz(infProt.getVerAplic());
		
		Mensagem cstat = lme.getRetornoProcessamentoSefaz();
		// Any status that isAutorizacaoHomologada rejects stops the import with
		// ValidacaoException, after the XML and status have already been placed on the new
		// entities.
		if (!cstat.isAutorizacaoHomologada()) {
			String msg = String.format(
					"O documento '%s' esta com status diferente de autorizado: %s", 
					eme.getChaveAcessoString(), cstat.getDescricao());
			throw new ValidacaoException(msg);
		}
		
		// A missing nProt only logs a warning, so the lot is still returned without an
		// authorization protocol number.
		if (infProt.isSetNProt()) {
			lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt())); 
		} else {
			log.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
		}
		
		// The single dhRecbto value fills all five lot timestamps, local ones included.
		Date time = Data.parseDataXmlWithNoTimezone(infProt.getDhRecbto());
		elote.setDataHoraProcessamento(time);
		elote.setDataHoraProcessamentoLocal(time);
		elote.setDataHoraEnvio(time);
		elote.setDataHoraRecibo(time);
		elote.setDataHoraReciboLocal(time);
		
		eme.setTipoConteudoCustomizado("tpcustom-cte-xmlsefaz");
		
		return elote;
	}

	@Override
	public ELotePojo montarLoteFromProcCanc(String xml)	throws ValidacaoException {
		// Always throws; importing a cancellation envelope is not supported for this version.
		throw new NotImplementedException("Cancelamento de CTe 2 nao implementado");
	}
	
	@Override
	public String montarXmlLote(Long idLote, boolean sincrono) {
		// The sincrono flag has no effect; the same batch text as montarXmlLote(idLote) is
		// returned.
		return montarXmlLote(idLote);
	}
	
	@Override
	public String getVicms() {
		// Expects imp and its ICMS group to be present.
		TCTe.InfCte.Imp imp = tCTe.getInfCte().getImp();
		TImp icms = imp.getICMS();

		// Groups are checked in the order 00, 20, 60, 90, OutraUF and the first non-blank value
		// wins; for group 60 the retained ST value is used, and null comes back when none has a
		// value.
		if (icms.getICMS00() != null && StringUtils.isNotBlank(icms.getICMS00().getVICMS())) {
			return icms.getICMS00().getVICMS();
		}
		if (icms.getICMS20() != null && StringUtils.isNotBlank(icms.getICMS20().getVICMS())) {
			return icms.getICMS20().getVICMS();
		}
		if (icms.getICMS60() != null && StringUtils.isNotBlank(icms.getICMS60().getVICMSSTRet())) {
			return icms.getICMS60().getVICMSSTRet();
		}
		if (icms.getICMS90() != null && StringUtils.isNotBlank(icms.getICMS90().getVICMS())) {
			return icms.getICMS90().getVICMS();
		}
		if (icms.getICMSOutraUF() != null && StringUtils.isNotBlank(icms.getICMSOutraUF().getVICMSOutraUF())) {
			return icms.getICMSOutraUF().getVICMSOutraUF();
		}
		
		return null;
	}

	@Override
	public String getVCarga() {
		// Expects the normal-CTe block with cargo information, which is read without a null check.
		TCTe.InfCte.InfCTeNorm infCTeNorm = tCTe.getInfCte().getInfCTeNorm();
		return infCTeNorm.getInfCarga().getVCarga();
	}

	@Override
	public String getVTPrest() {
		return tCTe.getInfCte().getVPrest().getVTPrest();
	}

	@Override
	public String getEmailDest() {
		if (tCTe != null && tCTe.getInfCte() != null && tCTe.getInfCte().getDest() != null) {
			return tCTe.getInfCte().getDest().getEmail();
		} else {
			return null;
		}
	}

	@Override
	public String getDataEmissaoString() {
		return tCTe.getInfCte().getIde().getDhEmi();
	}

	@Override
	public String getTimeDataEmissaoString() {
		// Combines the raw dhEmi text with the UF derived from UFEnv.
		return Timezone.getTimezone(getDataEmissaoString(), this.getUfEmitenteServico());
	}

}
