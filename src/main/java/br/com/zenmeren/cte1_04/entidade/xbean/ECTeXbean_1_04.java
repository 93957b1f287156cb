/*
 * Wraps a CT-e layout 1.04 XMLBeans document and exposes its fields through the ECTe interface,
 * reading and writing them directly on the XML tree. Instances are built through the static
 * newInstance factories, either from XML text, from a TCTe element or from a CTeDocument; tCTe and
 * cteDoc then point into the same tree, so setters change the XML that getXml and montarXmlLote
 * serialize. Beyond plain accessors, the class assembles outgoing XML (an enviCTe batch, a
 * receipt-query response and a cteProc), using lote state reached through the eme entity passed at
 * creation. It also rebuilds lote entities from authorized or cancelled proc XML, and rejects
 * documents whose status code is not the expected homologated one.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.cte.entidade.ECTe;
import br.com.zenmeren.cte.entidade.ECTeLoteCTe;
import br.com.zenmeren.cte.entidade.ELoteCTe;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELoteNFe;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ENFeLoteNFePojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtilCte;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.cte1_04.CTeDocument;
import br.inf.portalfiscal.cte1_04.CteProcDocument;
import br.inf.portalfiscal.cte1_04.EnviCTeDocument;
import br.inf.portalfiscal.cte1_04.ProcCancCTeDocument;
import br.inf.portalfiscal.cte1_04.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte1_04.TAmb;
import br.inf.portalfiscal.cte1_04.TCTe;
import br.inf.portalfiscal.cte1_04.TCodUfIBGE;
import br.inf.portalfiscal.cte1_04.TEndereco;
import br.inf.portalfiscal.cte1_04.TEnviCTe;
import br.inf.portalfiscal.cte1_04.TProtCTe;
import br.inf.portalfiscal.cte1_04.TRetCancCTe;
import br.inf.portalfiscal.cte1_04.TRetConsReciCTe;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

public class ECTeXbean_1_04 extends ECTe implements MensagemEletronicaXmlCte {

	private static final long serialVersionUID = -1501354488519750873L;

	private static Logger log = Logger.getLogger(ECTeXbean_1_04.class);
	
	/**
	 * Root infCte element. It is null only when the object was built from a null string or a null
	 * document, which makes isValid return false.
	 */
	private final TCTe tCTe;
	/**
	 * Document that owns tCTe; every serialization goes through it, not through tCTe alone.
	 */
	private final CTeDocument cteDoc;
	/**
	 * Message entity passed in by the caller. montarRetConsReciCte reads its current lote, access
	 * key, receiving UF and digest instead of this object's own fields.
	 */
	private final ECTe eme;

	/**
	 * Parses the text as a CTeDocument and rejects other root types. A null string gives a null
	 * document, and the third constructor then leaves tCTe null.
	 */
	private ECTeXbean_1_04(String xml, ECTe eme) throws XmlException {
		this(xml != null ? CTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CTeDocument.type)) : null, eme);
	}

	/**
	 * Places the given element into a fresh CTeDocument and then reads tCTe back from the
	 * document. Later edits through tCTe therefore act on the element that cteDoc serializes.
	 */
	private ECTeXbean_1_04(TCTe tCTe, ECTe eme) {
		this.eme = eme;
		this.cteDoc = CTeDocument.Factory.newInstance(new XmlOptions().setDocumentType(CTeDocument.type));
		this.cteDoc.setCTe(tCTe);
		this.tCTe = this.cteDoc.getCTe();
	}

	private ECTeXbean_1_04(CTeDocument cteDoc, ECTe eme) {
		this.cteDoc = cteDoc;
		this.eme = eme;
		this.tCTe = cteDoc != null ? cteDoc.getCTe() : null;
	}

	/**
	 * Turns XMLBeans parse failures into XbeanParseException, so callers deal with a single
	 * checked type.
	 */
	public static ECTeXbean_1_04 newInstance(String xml, ECTe eme) throws XbeanParseException {
		try {
			return new ECTeXbean_1_04(xml, eme);
		} catch (XmlException e) {
			throw new XbeanParseException(e);
		}
	}

	public static ECTeXbean_1_04 newInstance(TCTe tCTe, ECTe eme) {
		return new ECTeXbean_1_04(tCTe, eme);
	}

	public static ECTeXbean_1_04 newInstance(CTeDocument cteDoc, ECTe eme) {
		return new ECTeXbean_1_04(cteDoc, eme);
	}

	@Override
	public String getJustificativa() {
		return tCTe.getInfCte().getIde().getXJust();
	}

	@Override
	public void setJustificativa(String justificativa) {
		// A blank justification removes xJust entirely rather than writing an empty element;
		// nothing is done when it is already absent.
		if (StringUtils.isNotBlank(justificativa)) {
			tCTe.getInfCte().getIde().setXJust(justificativa);
		} else if (tCTe.getInfCte().getIde().isSetXJust()) {
			tCTe.getInfCte().getIde().unsetXJust();
		}
	}

	@Override
	public Date getDataHoraEntradaContingencia() {
		String dh = tCTe.getInfCte().getIde().getDhCont();
		if (StringUtils.isBlank(dh)) {
			return null;
		}
		// Uses the same pattern the setter writes, with no offset, e.g. "2012-05-10T14:30:00".
		return Data.toDate(dh, "yyyy-MM-dd'T'HH:mm:ss");
	}

	@Override
	public void setDataHoraEntradaContingencia(Date dh) {
		if (dh != null) {
			tCTe.getInfCte().getIde().setDhCont(Data.formatar(dh, "yyyy-MM-dd'T'HH:mm:ss"));
		} else if (tCTe.getInfCte().getIde().isSetDhCont()) {
			tCTe.getInfCte().getIde().unsetDhCont();
		}
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		// The key is rebuilt from the infCte fields each call, so it reflects any setter calls
		// made since.
		return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(tCTe.getInfCte()), this.getVersaoMe());
	}

	@Override
	public UCpfCnpj getCnpjDest() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getDest() == null
			|| StringUtils.isBlank(tCTe.getInfCte().getDest().getCNPJ())) {
			return null;
		}
		return new UCpfCnpj(tCTe.getInfCte().getDest().getCNPJ());
	}

	@Override
	public UCpfCnpj getCpfDest() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getDest() == null
			|| StringUtils.isBlank(tCTe.getInfCte().getDest().getCPF())) {
			return null;
		}
		return new UCpfCnpj(tCTe.getInfCte().getDest().getCPF());

	}

	@Override
	public UCpfCnpj getCnpjTomador() {
		// The tomador code from getTomador picks whose document to return: 0 sender (rem), 1
		// shipper (exped), 2 receiver (receb), 3 recipient (dest). Code 4 reads the CNPJ stored
		// inside toma4 itself.
		switch (getTomador()) {
		case 0:
			return getCnpjRem(); 
		case 1:
			return getCnpjExped();
		case 2:
			return getCnpjReceb();
		case 3:
			return getCnpjDest();
		case 4:
			if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getIde().getToma4() == null
					|| tCTe.getInfCte().getIde().getToma4().getCNPJ() == null) {
				return null;
			}
			return new UCpfCnpj(tCTe.getInfCte().getIde().getToma4().getCNPJ());
		default:
			return null;
		}
	}

	@Override
	public UCpfCnpj getCpfTomador() {
		// Same mapping as getCnpjTomador, but for CPF numbers.
		switch (getTomador()) {
		case 0:
			return getCpfRem();
		case 1:
			return getCpfExped();
		case 2:
			return getCpfReceb();
		case 3:
			return getCpfDest();
		case 4:
			if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getIde().getToma4() == null
					|| tCTe.getInfCte().getIde().getToma4().getCPF() == null) {
				return null;
			}
			return new UCpfCnpj(tCTe.getInfCte().getIde().getToma4().getCPF());
		default:
			return null;
		}
	}

	@Override
	public UCpfCnpj getCnpjRem() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getRem() == null
				|| StringUtils.isBlank(tCTe.getInfCte().getRem().getCNPJ())) {
				return null;
			}
			return new UCpfCnpj(tCTe.getInfCte().getRem().getCNPJ());
	}

	@Override
	public UCpfCnpj getCpfRem() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getRem() == null
				|| StringUtils.isBlank(tCTe.getInfCte().getRem().getCPF())) {
				return null;
			}
			return new UCpfCnpj(tCTe.getInfCte().getRem().getCPF());
	}

	@Override
	public UCpfCnpj getCnpjExped() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getExped() == null
				|| StringUtils.isBlank(tCTe.getInfCte().getExped().getCNPJ())) {
				return null;
			}
			return new UCpfCnpj(tCTe.getInfCte().getExped().getCNPJ());
	}

	@Override
	public UCpfCnpj getCpfExped() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getExped() == null
				|| StringUtils.isBlank(tCTe.getInfCte().getExped().getCPF())) {
				return null;
			}
			return new UCpfCnpj(tCTe.getInfCte().getExped().getCPF());

	}

	@Override
	public UCpfCnpj getCnpjReceb() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getReceb() == null
				|| StringUtils.isBlank(tCTe.getInfCte().getReceb().getCNPJ())) {
				return null;
			}
			return new UCpfCnpj(tCTe.getInfCte().getReceb().getCNPJ());
	}

	@Override
	public UCpfCnpj getCpfReceb() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getReceb() == null
				|| StringUtils.isBlank(tCTe.getInfCte().getReceb().getCPF())) {
				return null;
			}
			return new UCpfCnpj(tCTe.getInfCte().getReceb().getCPF());
	}

	@Override
	public UF getUfInicioServico() {
		// UFIni holds the state abbreviation, so the lookup goes by abbreviation rather than by
		// IBGE code.
		return UF.fromSigla(tCTe.getInfCte().getIde().getUFIni().toString());
	}

	@Override
	public UF getUfEmitenteServico() {
		return UF.fromSigla(tCTe.getInfCte().getIde().getUFEnv().toString());
	}

	@Override
	public Date getDataEmissao() {
		// Accepts either a date-time or a bare date. "2012-05-10T14:30:00" is split at the "T" and
		// parsed as "2012-05-10 14:30:00". "2012-05-10" is parsed as midnight of that day. Parsing
		// uses the JVM default time zone, and a malformed value surfaces as an unchecked
		// RuntimeException.
		Date hoje = null;

		try {
			String dhEmi = tCTe.getInfCte().getIde().getDhEmi();
			if (dhEmi.contains("T")) {
				String[] strings = dhEmi.split("T");

				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				hoje = dateFormat.parse(strings[0] + " " + strings[1]);
			} else {
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				hoje = dateFormat.parse(dhEmi + " " + "00:00:00");
			}
			return hoje;
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Integer getNumrDocumentoFiscal() {
		// nCT is stored as text; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(tCTe.getInfCte().getIde().getNCT());
	}

	@Override
	public Integer getSerie() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getSerie());
	}

	@Override
	public void setChaveAcesso(ChaveAcesso chave) {
		TCTe.InfCte inf = tCTe.getInfCte();
		// The infCte Id is the "CTe" prefix followed by the unmasked key. The numeric code and
		// check digit are also copied into ide, so the three stay consistent with the same key.
		inf.setId("CTe" + chave.getNoMask());
		inf.getIde().setCCT(chave.getCodigoNumerico());
		inf.getIde().setCDV(chave.getDv());
	}

	@Override
	public void setCnpjDest(UCpfCnpj cnpjDest) {
		TCTe.InfCte.Dest dest = tCTe.getInfCte().getDest();
		if (dest != null) {
			// dest holds either a CPF or a CNPJ, so the other one is removed before writing. When
			// there is no dest element the call does nothing.
			if (dest.isSetCPF()) {
				dest.unsetCPF();
			}
			dest.setCNPJ(cnpjDest.getNoMask());
		}
	}

	@Override
	public void setCpfDest(UCpfCnpj cpfDest) {
		TCTe.InfCte.Dest dest = tCTe.getInfCte().getDest();
		if (dest != null) {
			if (dest.isSetCNPJ()) {
				dest.unsetCNPJ();
			}
			dest.setCPF(cpfDest.getNoMask());
		}
	}

	@Override
	public void setDataEmissao(Date dataEmissao) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dataEmissao);
		
		// Date and time are formatted apart and joined with "T". For example, 10 May 2012 at
		// 14:30:00 local time becomes "2012-05-10T14:30:00", which getDataEmissao parses back.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		String data = dateFormat.format(dataEmissao);
		String time = timeFormat.format(dataEmissao);
		
		tCTe.getInfCte().getIde().setDhEmi(data + "T" + time); 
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
		// cUF holds the IBGE numeric state code, unlike UFIni and UFEnv, which hold abbreviations.
		return UF.fromCodigo(tCTe.getInfCte().getIde().getCUF().toString());
	}

	@Override
	public void setUfReceptora(UF uf) {
		tCTe.getInfCte().getIde().setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		TAmb.Enum tamb = tCTe.getInfCte().getIde().getTpAmb();
		// Returns null when tpAmb is absent instead of failing in the enum lookup.
		return tamb != null ? TIPO_AMBIENTE.fromValue(tamb.intValue()) : null;
	}

	@Override
	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		tCTe.getInfCte().getIde().setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));		
	}

	@Override
	public UCpfCnpj getCnpjEmit() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getEmit() == null
			|| StringUtils.isBlank(tCTe.getInfCte().getEmit().getCNPJ())) {
			return null;
		}
		return new UCpfCnpj(tCTe.getInfCte().getEmit().getCNPJ());
	}

	@Override
	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		TCTe.InfCte.Emit emit = tCTe.getInfCte().getEmit();
		emit.setCNPJ(cnpjEmit.getNoMask());
	}

	@Override
	public String getRazaoSocialDest() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getDest() == null) {
			return null;
		}
		return tCTe.getInfCte().getDest().getXNome();
	}

	@Override
	public Integer getTomador() {
		// toma03 takes precedence; toma4 is only read when toma03 or its toma value is missing.
		// The enum text is parsed as an integer, e.g. "3" gives 3, and the result drives the
		// switches in the tomador getters.
		return tCTe.getInfCte().getIde().getToma03() != null &&
				tCTe.getInfCte().getIde().getToma03().getToma() != null ? 
				Integer.parseInt(tCTe.getInfCte().getIde().getToma03().getToma().toString()) : (
						tCTe.getInfCte().getIde().getToma4() != null &&
						tCTe.getInfCte().getIde().getToma4().getToma() != null ? 
						Integer.parseInt(tCTe.getInfCte().getIde().getToma4().getToma().toString()) : 
							null).intValue();
	}

	@Override
	public String getRazaoSocialTomador() {
		switch (getTomador()) {
		case 0:
			return getRazaoSocialRem(); 
		case 1:
			return getRazaoSocialExped();
		case 2:
			return getRazaoSocialReceb();
		case 3:
			return getRazaoSocialDest();
		case 4:
			// Code 4 means the tomador is described inside toma4 itself, so its name comes from
			// there.
			return tCTe.getInfCte().getIde().getToma4().getXNome();
		default:
			return null;
		}
	}
	
	@Override
	public String getRazaoSocialRem() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getRem() == null) {
			return null;
		}
		return tCTe.getInfCte().getRem().getXNome();
	}

	@Override
	public String getRazaoSocialExped() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getExped() == null) {
			return null;
		}
		return tCTe.getInfCte().getExped().getXNome();
	}
	
	@Override
	public String getRazaoSocialReceb() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getReceb() == null) {
			return null;
		}
		return tCTe.getInfCte().getReceb().getXNome();
	}

	@Override
	public String getRazaoSocialEmit() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getEmit() == null) {
			return null;
		}
		return tCTe.getInfCte().getEmit().getXNome();
	}

	@Override
	public void setRazaoSocialDest(String razaoSocialDest) {
		if (razaoSocialDest != null) {
			// Trimmed before storing. A null name leaves the existing value untouched, whereas
			// setRazaoSocialEmit rejects null.
			tCTe.getInfCte().getDest().setXNome(razaoSocialDest.trim());
		}
	}

	@Override
	public void setRazaoSocialEmit(String razaoSocialEmit) {
		if (razaoSocialEmit == null) {
			throw new IllegalArgumentException(razaoSocialEmit);
		}
		tCTe.getInfCte().getEmit().setXNome(razaoSocialEmit.trim());
	}

	@Override
	public String getMunicipioEmitente() {
		return getMunicipio();
	}
	
	@Override
	public String getMunicipio() {
		return tCTe.getInfCte().getIde().getXMunEnv();
	}

	@Override
	public String getCFOP() {
		return tCTe.getInfCte().getIde().getCFOP();
	}

	@Override
	public String getMunicipioFim() {
		return tCTe.getInfCte().getIde().getXMunFim();
	}

	@Override
	public String getMunicipioInicio() {
		return tCTe.getInfCte().getIde().getXMunIni();
	}
	
	@Override
	public void setMunicipio(String municipio) {
		if (municipio == null) {
			throw new IllegalArgumentException(municipio);
		}
		// Writes to the emitter address city, while getMunicipio reads xMunEnv from ide, so the
		// two do not round-trip.
		tCTe.getInfCte().getEmit().getEnderEmit().setXMun(municipio.trim());
	}

	@Override
	public String getDigestValue() {
		SignatureType sig = tCTe.getSignature();
		if (sig == null) {
			return null;
		}
		// Reads the digest of the signature reference; an unsigned document gives null.
		return XmlBeanUtil.getDigestValue(sig.getSignedInfo().getReference().getDigestValue());
	}

	@Override
	public void setDigestValue(String digestValue) {
		// The digest comes only from the signature, so this setter always throws.
		throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
	}

	@Override
	public String getXmlContingenciaString() {
		// The FSDA, SVC_RS and SVC_SP emission types are written as tpEmis X_5, X_7 and X_8
		// respectively. Any other type serializes with the tpEmis already stored.
		switch(getTipoEmissao()) {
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
		// Serializes as tpEmis X_1 whatever value is currently stored.
		return getXml(TCTe.InfCte.Ide.TpEmis.X_1);
	}

	// Serializes the document with the given tpEmis, restoring the original value afterwards
	private String getXml(TCTe.InfCte.Ide.TpEmis.Enum pTpEmis) {
		TCTe.InfCte.Ide ide = tCTe.getInfCte().getIde();
		
		TCTe.InfCte.Ide.TpEmis.Enum tpEmis = ide.getTpEmis();
		// tpEmis is swapped only for the duration of serialization and then restored, so the
		// stored emission type is the same after the call as before it.
		ide.setTpEmis(pTpEmis);
		String xml = XmlBeanUtil.xmlText(cteDoc);
		ide.setTpEmis(tpEmis);
		
		return xml;
	}

	@Override
	public TIPO_EMISSAO getTipoEmissao() {
		// The model is passed along because the same tpEmis code can map to different TIPO_EMISSAO
		// values depending on the document model.
		return TIPO_EMISSAO.fromValue(tCTe.getInfCte().getIde().getTpEmis().toString(), this.getModelo());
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
	 * Joins the address into one comma-separated line, with the city and UF joined by "-".
	 * Complement and CEP are added only when set, e.g. "Rua A, 10, Centro, Cidade-SP, 01000000"
	 * with no complement.
	 */
	public static String getEnderecoUmaLinha(TEndereco ender) {
		StringBuilder sb = new StringBuilder(256);
		sb.append(ender.getXLgr()).append(", ").append(ender.getNro());
		if (ender.isSetXCpl()) {
			sb.append(", ").append(ender.getXCpl());
		}
		
		sb.append(", ").append(ender.getXBairro());
		sb.append(", ").append(ender.getXMun()).append("-").append(ender.getUF());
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
		// Validity here only means a parsed document exists; no schema validation is done.
		if (tCTe == null || cteDoc == null) {
			return false;
		}
		return true;
	}
	
	@Override
	public String getInscricaoEstadualEmit() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getEmit() == null) {
			return null;
		}
		return tCTe.getInfCte().getEmit().getIE();
	}
	
	@Override
	public String getUfDestinatarioSigla() {
		if (tCTe == null || tCTe.getInfCte().getDest().getEnderDest().getUF() == null) {
			return null;
		}
		return tCTe.getInfCte().getDest().getEnderDest().getUF().toString();
	}
	
	@Override
	public String getObsCont(String xCampo) {
		if (tCTe.getInfCte().isSetCompl()) {
			TCTe.InfCte.Compl compl = tCTe.getInfCte().getCompl();
			// Returns the text of the first obsCont whose xCampo matches the argument, ignoring
			// case, or null when there is no compl, no entries or no match.
			if (compl.getObsContArray() == null || compl.getObsContArray().length <= 0) {
				return null;
			}
			
			TCTe.InfCte.Compl.ObsCont[] conts = compl.getObsContArray();
			for (TCTe.InfCte.Compl.ObsCont obs : conts) {
				if (obs.getXCampo().equalsIgnoreCase(xCampo)) {
					return obs.getXTexto();
				}
			}
			return null;
		} 
			return null;
		
	}
	
	@Override
	public List<Map<String, String>> getObsContList() {
		// Each obsCont becomes its own single-entry map in document order, so repeated xCampo
		// names are kept rather than overwritten. The result is an empty list, never null, when
		// compl or obsCont is missing.
		List<Map<String, String>> lista = new ArrayList<Map<String, String>>();
		
		if (tCTe.getInfCte().isSetCompl()) {
			TCTe.InfCte.Compl adic = tCTe.getInfCte().getCompl();
			if (adic.getObsContArray() == null || adic.getObsContArray().length <= 0) {
				return lista;
			}
			TCTe.InfCte.Compl.ObsCont[] conts = adic.getObsContArray();
			for (TCTe.InfCte.Compl.ObsCont obs : conts) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(obs.getXCampo(), obs.getXTexto());
				lista.add(map);
			}
			return lista;
		}
		return lista;
	}
	
	@Override
	public Double getValorTotal() {
		if (tCTe != null) {
			// vTPrest is decimal text such as "1234.56", parsed to a double.
			return Double.parseDouble(tCTe.getInfCte().getVPrest().getVTPrest());
		}
		return null;
	}
	
	@Override
	public List<UCpfCnpj> getCnpjDestinatariosEmail() {
		ArrayList<UCpfCnpj> cnpjs = new ArrayList<UCpfCnpj>();

		// Adds at most one document per party, in a fixed order: recipient (CNPJ preferred over
		// CPF), then sender, then receiver. Blank numbers are skipped, and the same number may
		// appear more than once if parties share it.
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

	/**
	 * This and the other getters that return a constant null expose no value for this layout
	 * version.
	 */
	@Override
	public String getTomadorIE() {
		return null;
	}

	@Override
	public Integer getFinalidade() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getTpCTe().toString());
	}

	@Override
	public Integer getFormaPagamento() {
		return Integer.parseInt(tCTe.getInfCte().getIde().getForPag().toString());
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
	public UF getUfDestinatario() {
		return UF.fromSigla(tCTe.getInfCte().getIde().getUFFim().toString());
	}
	
	@Override
	public String montarXmlLote(Long idLote) {
		// Wraps this single CT-e in an enviCTe batch, with the document's version and the given
		// batch id as text, e.g. 42 becomes idLote "42".
		EnviCTeDocument enviDoc = EnviCTeDocument.Factory.newInstance();
		TEnviCTe envi = enviDoc.addNewEnviCTe();

		envi.setVersao(getVersao());
		envi.setIdLote(idLote.toString());
		envi.setCTeArray(new TCTe[] {cteDoc.getCTe()});
		
		// the inner CTe element must carry the CT-e namespace explicitly
		return XmlBeanUtil.xmlText(enviDoc).replaceAll("<CTe>", "<CTe xmlns=\"http://www.portalfiscal.inf.br/cte\">");
	}

	/**
	 * Builds a receipt-query response with exactly one protCTe from the stored lote and message
	 * state. The batch-level status, receipt number, per-message status, receive time and protocol
	 * number are each copied only when present. The protocol Id is "ID" followed by the
	 * authorization number.
	 */
	public RetConsReciCTeDocument montarRetConsReciCte() {
		ELoteMensagemEletronicaPojo lme = eme.getLoteMeVigente();
		ELotePojo elote = lme.getLote();
		
		RetConsReciCTeDocument retDoc = RetConsReciCTeDocument.Factory.newInstance();
		TRetConsReciCTe ret = retDoc.addNewRetConsReciCTe();
		
		if (elote.getRetornoProcLote() != null) {
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}
		
		ret.setCUF(TCodUfIBGE.Enum.forString(eme.getUfReceptora().getCodIbgeString()));
		if (elote.getNumrRecibo() != null) {
			ret.setNRec(elote.getNumrRecibo().toString());	
		}
		// The batch-level tpAmb goes through the layout 1.04 helper, while infProt below maps the
		// same ambiente by its value string.
		ret.setTpAmb(XmlBeanUtilCte.getAmbiente104(elote.getAmbiente()));
		
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(elote.getVersao());
		
		TProtCTe prot = ret.addNewProtCTe();
		prot.setVersao(elote.getVersao());
		
		TProtCTe.InfProt inf = prot.addNewInfProt();
		inf.setChCTe(eme.getChaveAcessoString());
		
		if (lme.getRetornoProcessamentoSefaz() != null) {
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}
		
		if (elote.getDataHoraProcessamento() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(elote.getDataHoraProcessamento());
			inf.setDhRecbto(cal);
		}
		
		// The digest is converted back to bytes from eme's string form, so the protocol carries
		// the digest of the signed message.
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(eme.getDigestValue()));
		if (lme.getNProtAutorizacao() != null) {
			inf.setId("ID" + lme.getNProtAutorizacao().toString());
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}
		inf.setTpAmb(TAmb.Enum.forString(elote.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());
		
		return retDoc;
	}
	
	/**
	 * Pairs the signed CT-e with its protocol under one cteProc whose version matches the CT-e's.
	 */
	public CteProcDocument montarProcCte(TProtCTe prot) {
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
		// montarRetConsReciCte adds exactly one protCTe, so index 0 is the one built there.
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
			// Parse errors here are unexpected and become unchecked exceptions, not
			// ValidacaoException.
			proc = CteProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(CteProcDocument.type));
		} catch (XmlException e1) {
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}
		
		TCTe cteDoProc = proc.getCteProc().getCTe();
		
		// A fresh lote is built and its first message entry is filled from the proc; the ERP lote
		// id is fixed at 1.
		ELoteCTe elote = new ELoteCTe();
		elote.montar();
		
		List<ECTeLoteCTe> lmes = elote.getListLoteMensagemEletronica();
		elote.setIdLoteERP(1L);
		
		ECTeLoteCTe lme = lmes.get(0);
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		
		eme.setXmlObject(cteDoProc);
		// The message is bound to the CT-e taken from the proc before its key is read for the
		// messages below.
		eme.ligarAoXml(true);
		// A recipient e-mail becomes custom content tagged with the CT-e model. Without one, the
		// custom content is set to an empty string.
		if (cteDoProc.getInfCte().getDest() == null || cteDoProc.getInfCte().getDest().getEmail() == null) {
			eme.setXmlConteudoCustomizado("");
		} else {
			EConteudoCustomizado custom = new EConteudoCustomizado();
			custom.addEmailComModelo(cteDoProc.getInfCte().getDest().getEmail(), MODELO_ME.CTE);
			eme.setXmlConteudoCustomizado(custom.getXmlConteudoCustomizado());
		}
	
		TProtCTe.InfProt infProt = proc.getCteProc().getProtCTe().getInfProt();

		// The status code must be stored before getRetornoProcessamentoSefaz is read, because the
		// authorization check uses that stored code.
		lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
		elote.setVersaoAplicativoSefaz(infProt.getVerAplic());

		Mensagem cstat = lme.getRetornoProcessamentoSefaz();
		if (!cstat.isAutorizacaoHomologada()) {
			String msg = String.format("O documento '%s' esta com status diferente de autorizado: %s", eme.getChaveAcessoString(), cstat.getDescricao());
			throw new ValidacaoException(msg);
		}

		// The protocol number is optional; when it is missing, only a warning is logged and the
		// lote is still returned.
		if (infProt.isSetNProt()) {
			lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt()));
		} else {
			log.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
		}

		// The protocol's receive time is used for processing, sending and receipt timestamps
		// alike, both the plain and the local ones.
		Date time = infProt.getDhRecbto().getTime();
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
		ProcCancCTeDocument proc;
		try {
			proc = ProcCancCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(ProcCancCTeDocument.type));
		} catch (XmlException e1) {
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}

		TRetCancCTe.InfCanc infCanc = proc.getProcCancCTe().getRetCancCTe().getInfCanc();

		// Cancellation uses the NF-e lote type built with this document's model, and its first
		// message entry receives the cancellation data.
		ELoteNFe elote = new ELoteNFe(this.getModelo());
		elote.montar();

		List<ENFeLoteNFePojo> lmes = elote.getListLoteMensagemEletronica();
		elote.setIdLoteERP(1L);

		ENFeLoteNFePojo lme = lmes.get(0);
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();

		lme.setCodigoRetornoCancelamento(Integer.parseInt(infCanc.getCStat()));
		elote.setVersaoAplicativoSefaz(infCanc.getVerAplic());

		Mensagem cstat = lme.getRetornoCancelamento();
		// A missing or non-homologated cancellation status is rejected. The message reports "null"
		// as the description when there is no status.
		if (cstat == null || !cstat.isCancelamentoHomologado()) {
			String msg = String.format("O documento '%s' esta com status diferente de cancelamento homologado: %s", eme.getChaveAcessoString(), cstat != null ? cstat.getDescricao() : "null");
			throw new ValidacaoException(msg);
		}

		if (infCanc.isSetNProt()) {
			lme.setNProtCancelamento(Long.parseLong(infCanc.getNProt()));
		} else {
			log.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
		}

		// The cancellation receive time serves as both the send date and the cancellation date,
		// and the raw proc XML is kept on the message.
		Date time = infCanc.getDhRecbto().getTime();
		lme.setDataEnvioCancelamento(time);
		lme.setDataCancelamento(time);

		lme.setXmlCancelamentoString(xml);

		eme.setXmlConteudoCustomizado("");
		eme.setTipoConteudoCustomizado("tpcustom-nfe-sefaz");

		return elote;
	}

	@Override
	public String montarXmlLote(Long idLote, boolean sincrono) {
		// The flag does not change the output; both overloads produce the same batch XML.
		return this.montarXmlLote(idLote);
	}

	@Override
	public String getVicms() {
		return null;
	}
	
	@Override
	public String getVCarga() {
		return null;
	}

	@Override
	public UF getTomadorUF() {
		return null;
	}

	@Override
	public Integer getModal() {
		return null;
	}

	@Override
	public UF getUfFimServico() {
		return null;
	}
	@Override
	public String getEmailDest() {
		if (tCTe == null || tCTe.getInfCte() == null || tCTe.getInfCte().getDest() == null) {
			return null;
		}
		return tCTe.getInfCte().getDest().getEmail();
	}
	
	@Override
	public String getTimeDataEmissaoString() {
		// Passes the raw dhEmi text with the emitting UF so Timezone can attach that state's
		// offset.
		return Timezone.getTimezone(this.getDataEmissaoString(), this.getUfEmitenteServico());
	}

	@Override
	public String getDataEmissaoString() {
		return tCTe.getInfCte().getIde().getDhEmi();
	}

	@Override
	public String getVTPrest() {
		return null;
	}
}
