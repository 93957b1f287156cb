/*
 * Adapts an XMLBeans MDFe 3.00 document to the EMDFe entity contract by reading and writing each
 * entity property directly on the wrapped TMDFe tree. Instances come from newInstance, given a
 * parsed document, an XML string or a bare TMDFe. mdfeDoc and tMDFe must refer to the same tree so
 * that values written by the setters appear when the document is serialized. The serialization
 * helpers temporarily rewrite tpEmis before printing and then restore it. Processing records are
 * built in both directions: montarLoteFromProc turns an authorized proc XML into a lot entity, and
 * montarProc assembles a proc from tMDFe plus the protocol data held by the separate mdfe entity.
 */
package br.com.zenmeren.mdfe_3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.IMDFe;
import br.com.zenmeren.me.entidade.ELoteMDFe;
import br.com.zenmeren.me.entidade.ELoteMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.ELotePojo;
import br.com.zenmeren.me.entidade.EMDFe;
import br.com.zenmeren.me.entidade.EMDFeLoteMDFe;
import br.com.zenmeren.me.entidade.EMensagemEletronicaPojo;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlMdfe;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.model.xml.wrapper.support.ChaveAcessoUtil;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.mdfe3_00.EnviMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.MDFeDocument;
import br.inf.portalfiscal.mdfe3_00.MdfeProcDocument;
import br.inf.portalfiscal.mdfe3_00.RetConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe3_00.TAmb;
import br.inf.portalfiscal.mdfe3_00.TCodUfIBGE;
import br.inf.portalfiscal.mdfe3_00.TEnviMDFe;
import br.inf.portalfiscal.mdfe3_00.TMDFe;
import br.inf.portalfiscal.mdfe3_00.TMDFe.InfMDFe;
import br.inf.portalfiscal.mdfe3_00.TProtMDFe;
import br.inf.portalfiscal.mdfe3_00.TRetConsReciMDFe;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

public class EMDFeXbean_3_00 extends EMDFe implements MensagemEletronicaXmlMdfe {
	
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(EMDFeXbean_3_00.class);
	
	private TMDFe tMDFe;
	private MDFeDocument mdfeDoc;
	/**
	 * Separate entity that supplies lot, protocol, UF, environment, version and digest data when
	 * the receipt response is built; the property getters of this class read tMDFe instead.
	 */
	private final EMDFe mdfe;
	
	public static EMDFeXbean_3_00 newInstance(MDFeDocument mdfeDoc, EMDFe mdfe) {
		return new EMDFeXbean_3_00(mdfeDoc, mdfe);
	}
	
	/**
	 * Parse failures are rethrown as XbeanParseException. A null xml yields an instance with a
	 * null document and tree, which isValid reports as false.
	 */
	public static EMDFeXbean_3_00 newInstance(String xml, EMDFe mdfe) throws XbeanParseException {
		try {
			return new EMDFeXbean_3_00(xml, mdfe);
		} catch (XmlException e) {
			throw new XbeanParseException(e);
		}
	}
	
	public static EMDFeXbean_3_00 newInstance(TMDFe tMDFe, EMDFe mdfe) {
		return new EMDFeXbean_3_00(tMDFe, mdfe);
	}
	
	private EMDFeXbean_3_00(MDFeDocument mdfeDoc, EMDFe mdfe) {
		LOG.trace("Construindo EMDFeXbean_3_00 com nfeDoc e eme...");
		this.mdfeDoc = mdfeDoc;
		this.mdfe = mdfe;
		// Most getters dereference tMDFe without checks, so they need isValid() to be true before
		// they are called.
		this.tMDFe = mdfeDoc != null ? mdfeDoc.getMDFe() : null;
	}
	
	private EMDFeXbean_3_00(String xml, EMDFe mdfe) throws XmlException {
		this(xml != null ? MDFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(MDFeDocument.type)) : null, mdfe);
	}
	
	/**
	 * Wraps the given TMDFe in a new document; setMDFe stores a copy in the document, and tMDFe
	 * then refers to that copy so changes made through this instance reach mdfeDoc.
	 */
	private EMDFeXbean_3_00(TMDFe tMDFe, EMDFe mdfe) {
		LOG.trace("Construindo EMDFeXbean_3_00 com tMDFe e eme...");
		this.tMDFe = tMDFe;
		this.mdfe = mdfe;
		this.mdfeDoc = MDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(MDFeDocument.type));
		this.mdfeDoc.setMDFe(tMDFe);
		this.tMDFe = this.mdfeDoc.getMDFe();
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		TAmb.Enum tamb = tMDFe.getInfMDFe().getIde().getTpAmb();
		// A missing tpAmb maps to null rather than to an enum value.
		return tamb != null ? TIPO_AMBIENTE.fromValue(tamb.toString()) : null;
	}

	@Override
	public ChaveAcesso getChaveAcesso() {
		// The key is assembled from fields in the tree and paired with the version reported by
		// getVersaoMe.
		return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(tMDFe), this.getVersaoMe());
	}

	@Override
	public UCpfCnpj getCnpjEmit() {
		InfMDFe.Emit emit = tMDFe.getInfMDFe().getEmit();
		// CNPJ is preferred; CPF is used when CNPJ is null or empty.
		return new UCpfCnpj(StringUtils.isNotEmpty(emit.getCNPJ()) ? emit.getCNPJ() : emit.getCPF());
	}

	@Override
	public Date getDataEmissao() {
		// Uses the same pattern that setDataEmissao writes, so a date set through the entity reads
		// back consistently.
		return Data.toDate(tMDFe.getInfMDFe().getIde().getDhEmi(), "yyyy-MM-dd'T'HH:mm:ss");
	}

	@Override
	public String getDigestValue() {
		SignatureType sig = tMDFe.getSignature();
		if (sig == null) {
			return null;
		}
		// Unsigned documents yield null; otherwise the digest is taken from the signature's
		// Reference.
		return XmlBeanUtil.getDigestValue(sig.getSignedInfo().getReference().getDigestValue());
	}

	@Override
	public String getInscricaoEstadualEmit() {
		return tMDFe.getInfMDFe().getEmit().getIE();
	}

	@Override
	public String getMunicipio() {
		return tMDFe.getInfMDFe().getEmit().getEnderEmit().getXMun();
	}

	@Override
	public Integer getNumrDocumentoFiscal() {
		// nMDF is stored as text, so non-numeric content makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(tMDFe.getInfMDFe().getIde().getNMDF());
	}

	@Override
	public String getRazaoSocialEmit() {
		return tMDFe.getInfMDFe().getEmit().getXNome();
	}

	@Override
	public Integer getSerie() {
		return Integer.parseInt(tMDFe.getInfMDFe().getIde().getSerie());
	}
	
	@Override
	public TIPO_EMISSAO getTipoEmissao() {
		// Unlike the other getters, this one checks every level of the path; on any gap it logs
		// the entity id and returns null.
		if(tMDFe == null || tMDFe.getInfMDFe() == null || tMDFe.getInfMDFe().getIde() == null || tMDFe.getInfMDFe().getIde().getTpEmis() == null){
			LOG.error("Não foi possivel obter o tipo de emissao da entidade: "+this.getId());
			return null;
		}
		return TIPO_EMISSAO.fromValue(tMDFe.getInfMDFe().getIde().getTpEmis().toString(), this.getModelo());
	}

	@Override
	public UF getUfReceptora() {
		// cUF holds the numeric IBGE code, so it is looked up by code, while UFIni and UFFim hold
		// abbreviations and go through fromSigla.
		return UF.fromCodigo(tMDFe.getInfMDFe().getIde().getCUF().toString());
	}

	@Override
	public Double getValorTotal() {
		// A missing tot or vCarga is logged and gives null instead of throwing.
		if(tMDFe.getInfMDFe().getTot() != null && tMDFe.getInfMDFe().getTot().getVCarga() != null){
			return Double.parseDouble(tMDFe.getInfMDFe().getTot().getVCarga());
		}else{
			LOG.error("Não foi possível obter o valor total do campo <VCarga>, aparentemente o campo está vazio ou é inexistente.");
			return null;
		}
	}

	@Override
	public String getVersao() {
		return tMDFe.getInfMDFe().getVersao();
	}
	
	@Override
	public IMDFe.MODAL getModal(){
		return IMDFe.MODAL.fromCodModal(tMDFe.getInfMDFe().getIde().getModal().intValue());
	}

	@Override
	public UF getUfCarregamento() {
		return UF.fromSigla(tMDFe.getInfMDFe().getIde().getUFIni().toString());
	}

	@Override
	public UF getUfDescarregamento() {
		return UF.fromSigla(tMDFe.getInfMDFe().getIde().getUFFim().toString());
	}

	/**
	 * NF and CT counts are not read from this document, so null is returned.
	 */
	@Override
	public Integer getQtdeNF() {
		return null;
	}

	@Override
	public Integer getQtdeNFe() {
		String qnfe = tMDFe.getInfMDFe().getTot().getQNFe();
		// A blank or absent count gives null instead of a parse error, but tot itself must exist.
		return StringUtils.isNotBlank(qnfe) ? Integer.valueOf(qnfe) : null;
	}

	@Override
	public Integer getQtdeCT() {
		return null;
	}

	@Override
	public Integer getQtdeCTe() {
		String qcte = tMDFe.getInfMDFe().getTot().getQCTe();
		return StringUtils.isNotBlank(qcte) ? Integer.valueOf(qcte) : null;
	}

	@Override
	public Double getPesoTotal() {
		String qCarga = tMDFe.getInfMDFe().getTot().getQCarga();
		return StringUtils.isNotBlank(qCarga) ? Double.valueOf(qCarga) : null;
	}

	@Override
	public String getXmlContingenciaString() {
		// Normal emission is printed with tpEmis 2; any other type keeps its current code. For
		// example, a tree holding 1 is printed as 2 and then restored to 1.
		if (this.getTipoEmissao() == TIPO_EMISSAO.SEFAZ_NORMAL) {
			return getXml(InfMDFe.Ide.TpEmis.X_2);
		}
		return getXml(tMDFe.getInfMDFe().getIde().getTpEmis());
	}

	@Override
	public String getXmlNormalString() {
		InfMDFe.Ide.TpEmis.Enum tp = tMDFe.getInfMDFe().getIde().getTpEmis();
		// The result always carries tpEmis 1, whatever the tree holds.
		if (tp != InfMDFe.Ide.TpEmis.X_1) {
			tp = InfMDFe.Ide.TpEmis.X_1;
		}
		return getXml(tp);
	}

	@Override
	public MDFeDocument getXmlObject() {
		return mdfeDoc;
	}

	@Override
	public TMDFe getTDFeXmlObject() {
		return tMDFe;
	}

	/**
	 * tMDFe belongs to mdfeDoc, so setting tpEmis on ide changes the document being printed. The
	 * original value is put back afterwards so the entity is left as it was.
	 */
	private String getXml(InfMDFe.Ide.TpEmis.Enum pTpEmis) {
		InfMDFe.Ide ide = tMDFe.getInfMDFe().getIde();
		InfMDFe.Ide.TpEmis.Enum tpEmis = ide.getTpEmis();
		ide.setTpEmis(pTpEmis);
		String xml = XmlBeanUtil.xmlText(mdfeDoc);
		ide.setTpEmis(tpEmis);
		return xml;
	}

	@Override
	public boolean isValid() {
		// Both references must be present; the string constructor leaves both null when given null
		// XML.
		if (tMDFe != null && mdfeDoc != null) {
			return true;
		}
		return false;
	}

	@Override
	public ELotePojo montarLoteFromProc(String xml) throws ValidacaoException {
		MdfeProcDocument proc;
		try {
			// Parse errors are rethrown unchecked.
			proc = MdfeProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(MdfeProcDocument.type));
		} catch (XmlException e1) {
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}

		TMDFe mdfeDoProc = proc.getMdfeProc().getMDFe();
		ELoteMDFe elote = new ELoteMDFe();
		// montar must run before the list is read; the first entry receives the MDFe taken from
		// the proc.
		elote.montar();
		List<EMDFeLoteMDFe> lmes = elote.getListLoteMensagemEletronica();
		elote.setIdLoteERP(1L);
		EMDFeLoteMDFe lme = lmes.get(0);
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		eme.setXmlObject(mdfeDoProc);
		eme.ligarAoXml(true);

		TProtMDFe.InfProt infProt = proc.getMdfeProc().getProtMDFe().getInfProt();
		// cStat is stored as an integer so that getRetornoProcessamentoSefaz can interpret it in
		// the check below.
		lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
		elote.setVersaoAplicativoSefaz(infProt.getVerAplic());

		Mensagem cstat = lme.getRetornoProcessamentoSefaz();
		// Any status that is not an authorization aborts with ValidacaoException, naming the
		// access key and the status description.
		if (!cstat.isAutorizacaoHomologada()) {
			String msg = String.format("O documento '%s' está com status diferente de autorizado: %s", eme.getChaveAcessoString(), cstat.getDescricao());
			throw new ValidacaoException(msg);
		}

		if (infProt.isSetNProt()) {
			lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt()));
		} else {
			LOG.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
		}

		// One receipt timestamp fills all five lot date fields.
		Date time = Data.parseDataXmlWithNoTimezone(infProt.getDhRecbto());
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
	public XmlObject montarProc(){
		// The receipt response is built in memory only to take its protMDFe.
		RetConsReciMDFeDocument ret = this.montarRetConsReci();
		return this.montarProcMdfe(ret.getRetConsReciMDFe().getProtMDFe());
	}
	
	private MdfeProcDocument montarProcMdfe(TProtMDFe protMdfe){
		// A blank verAplic is set to "1" before the protocol is embedded in the proc.
		if(StringUtils.isBlank(protMdfe.getInfProt().getVerAplic())) {
			protMdfe.getInfProt().setVerAplic("1");
		}
		MdfeProcDocument procDoc = MdfeProcDocument.Factory.newInstance();
		MdfeProcDocument.MdfeProc proc = procDoc.addNewMdfeProc();
		// The proc's version comes from infMDFe, and the proc wraps the current tMDFe with the
		// given protocol.
		proc.setVersao(this.tMDFe.getInfMDFe().getVersao());
		proc.setMDFe(this.tMDFe);
		proc.setProtMDFe(protMdfe);
		return procDoc;
	}

	@Override
	public String montarProcString() {
		return XmlBeanUtil.procToString(this.montarProc());
	}
	
	private RetConsReciMDFeDocument montarRetConsReci(){
		RetConsReciMDFeDocument retDoc = RetConsReciMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(RetConsReciMDFeDocument.type));
		TRetConsReciMDFe ret = retDoc.addNewRetConsReciMDFe();
		
		// Data here comes from the mdfe field, not from tMDFe; it requires a current lot link and
		// its lot.
		ELoteMensagemEletronicaPojo lme = this.mdfe.getLoteMeVigente();
		ELotePojo elote = lme.getLote();
		
		// Lot-level cStat and xMotivo are set only when the lot has a processing return.
		if(elote.getRetornoProcLote() != null){
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}
		
		ret.setCUF(TCodUfIBGE.Enum.forString(this.mdfe.getUfReceptora().getCodIbgeString()));
		if(elote.getNumrRecibo() != null){
			ret.setNRec(elote.getNumrRecibo().toString());
		}
		ret.setTpAmb(TAmb.Enum.forString(this.mdfe.getAmbiente().getValueString()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(this.mdfe.getVersao());
		
		TProtMDFe prot = ret.addNewProtMDFe();
		prot.setVersao(this.mdfe.getVersao());
		
		TProtMDFe.InfProt inf = prot.addNewInfProt();
		// The key, status, date and digest come from the entity and the lot link; each optional
		// value is written only when present.
		inf.setChMDFe(this.mdfe.getChaveAcessoString());
		
		if(lme.getRetornoProcessamentoSefaz() != null){
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}
		
		if(elote.getDataHoraProcessamento() != null){
			inf.setDhRecbto(Data.formatarDataXmlRetornoWithTimezone(elote.getDataHoraProcessamento(), this.mdfe.getUfReceptora()));
		}
		
		// The digest string held by the entity is turned back into bytes for digVal.
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(this.mdfe.getDigestValue()));
		if(lme.getNProtAutorizacao() != null){
			// Id is "ID" followed by the protocol number, so protocol 123 gives "ID123".
			inf.setId("ID" + lme.getNProtAutorizacao().toString());
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}
		
		inf.setTpAmb(TAmb.Enum.forString(this.mdfe.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());
		
		return retDoc;
	}
	
	private String montarXmlLoteComEnvi(Long idLote) {
		EnviMDFeDocument enviDoc = EnviMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviMDFeDocument.type));
		TEnviMDFe envi = enviDoc.addNewEnviMDFe();
		envi.setVersao(this.getVersao());
		envi.setIdLote(idLote.toString());
		// The enviMDFe lot carries the MDFe from mdfeDoc and idLote as text.
		envi.setMDFe(this.mdfeDoc.getMDFe());
		return getMdfeDocString(XmlBeanUtil.xmlText(enviDoc));
	}
	
	@Override
	public String montarXmlLote(Long idLote, boolean sincrono) {
		// Asynchronous sends wrap the MDFe in enviMDFe with the lot id; synchronous sends print
		// the bare MDFe document.
		if (!sincrono) {
			return montarXmlLoteComEnvi(idLote);
		} else {
			return getMdfeDocString(XmlBeanUtil.xmlText(this.mdfeDoc));
		}
	}
	
	private String getMdfeDocString(String mdfeDoc){
		// Adds the namespace to every literal "<MDFe>" start tag; tags that already carry
		// attributes are not matched.
		String xml = mdfeDoc.replaceAll("<MDFe>", "<MDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\">");
		// For non-normal emission, whitespace just inside the first xJust element is removed, so
		// "<xJust>\n  texto\n</xJust>" becomes "<xJust>texto</xJust>".
		if (this.getTipoEmissao() != TIPO_EMISSAO.SEFAZ_NORMAL) {
			xml = xml.replaceFirst("<xJust>[\\r\\n \\t]+", "<xJust>");
			xml = xml.replaceFirst("[\\r\\n \\t]+</xJust>", "</xJust>");
		}
		return xml;
	}

	@Override
	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		if (ambiente != null){
			tMDFe.getInfMDFe().getIde().setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		}else{
			// Null clears tpAmb by setting it to null.
			tMDFe.getInfMDFe().getIde().setTpAmb(null);
		}
	}

	@Override
	public void setChaveAcesso(ChaveAcesso chave) {
		InfMDFe inf = tMDFe.getInfMDFe();
		// Id is "MDFe" plus the unmasked key, and cMDF and cDV are copied from the same key.
		inf.setId("MDFe" + chave.getNoMask());
		inf.getIde().setCMDF(chave.getCodigoNumerico());
		inf.getIde().setCDV(chave.getDv());
	}

	@Override
	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		InfMDFe.Emit emit = tMDFe.getInfMDFe().getEmit();
		// An 11-digit value is written to CPF; any other value is written to CNPJ.
		if (cnpjEmit.isCpf()) {
			// The opposite element is unset first so that only one of CPF and CNPJ is present.
			if (emit.isSetCNPJ()) {
				emit.unsetCNPJ();
			}
			emit.setCPF(cnpjEmit.getNoMask());
		} else {
			if (emit.isSetCPF()) {
				emit.unsetCPF();
			}
			emit.setCNPJ(cnpjEmit.getNoMask());
		}
	}

	@Override
	public void setDataEmissao(Date dataEmissao) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dataEmissao);
		// Written with the same pattern that getDataEmissao parses.
		tMDFe.getInfMDFe().getIde().setDhEmi(Data.formatar(dataEmissao, "yyyy-MM-dd'T'HH:mm:ss"));
	}

	@Override
	public void setDigestValue(String digestValue) {
		// The digest is read from the signature by getDigestValue, so this setter always throws.
		throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
	}

	@Override
	public void setMunicipio(String municipio) {
		// Null is rejected; any other value is trimmed before it is stored.
		if (municipio == null) throw new IllegalArgumentException(municipio);
		tMDFe.getInfMDFe().getEmit().getEnderEmit().setXMun(municipio.trim());
	}

	@Override
	public void setNumrDocumentoFiscal(Integer numrDocFiscal) {
		// The number is stored as text; a null argument throws on toString.
		tMDFe.getInfMDFe().getIde().setNMDF(numrDocFiscal.toString());
	}

	@Override
	public void setRazaoSocialEmit(String razaoSocialEmit) {
		if (razaoSocialEmit == null) throw new IllegalArgumentException(razaoSocialEmit);
		tMDFe.getInfMDFe().getEmit().setXNome(razaoSocialEmit.trim());
	}

	@Override
	public void setSerie(Integer serie) {
		tMDFe.getInfMDFe().getIde().setSerie(serie.toString());
	}

	@Override
	public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
		// The enum is looked up by the type's value string.
		tMDFe.getInfMDFe().getIde().setTpEmis(InfMDFe.Ide.TpEmis.Enum.forString(tipoEmissao.getValueString()));
	}

	@Override
	public void setUfReceptora(UF uf) {
		tMDFe.getInfMDFe().getIde().setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
	}

	@Override
	public void setVersaoAplicativoProcessador(String versao) {
		tMDFe.getInfMDFe().getIde().setVerProc(versao);
	}

	@Override
	public String getEmailDest() {
		return null;
	}

	@Override
	public String getDataEmissaoString() {
		return tMDFe.getInfMDFe().getIde().getDhEmi();
	}

	@Override
	public String getTimeDataEmissaoString() {
		// Combines the raw dhEmi text with the receiving UF.
		return Timezone.getTimezone(getDataEmissaoString(), getUfReceptora());
	}
}
