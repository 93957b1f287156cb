/*
 * Wraps an XMLBeans MDFe document (MDFeDocument and its TMDFe root) so that the EMDFe entity's
 * getters and setters read and write fields directly in the XML tree. Three factories build it
 * from a parsed document, an XML string or a bare TMDFe. The separate mdfe entity supplies lot,
 * status and protocol data to montarRetConsReci, which montarProc turns into an mdfeProc. Other
 * methods serialize the document with a chosen tpEmis or as an enviMDFe lot, and
 * montarLoteFromProc goes the other way, turning an mdfeProc string into a new lot.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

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
import br.com.zenmeren.nfe.util.ChaveAcessoUtil;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.mdfe.EnviMDFeDocument;
import br.inf.portalfiscal.mdfe.MDFeDocument;
import br.inf.portalfiscal.mdfe.MdfeProcDocument;
import br.inf.portalfiscal.mdfe.RetConsReciMDFeDocument;
import br.inf.portalfiscal.mdfe.TAmb;
import br.inf.portalfiscal.mdfe.TCodUfIBGE;
import br.inf.portalfiscal.mdfe.TEnviMDFe;
import br.inf.portalfiscal.mdfe.TMDFe;
import br.inf.portalfiscal.mdfe.TProtMDFe;
import br.inf.portalfiscal.mdfe.TRetConsReciMDFe;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

public class EMDFeXbean_1_00 extends EMDFe implements MensagemEletronicaXmlMdfe {

	private static final long serialVersionUID = -1843345137695093037L;
	
	private static final Logger LOG = Logger.getLogger(EMDFeXbean_1_00.class);
	
	/**
	 * Root element inside mdfeDoc; every getter and setter works on it, so changes show up when
	 * mdfeDoc is serialized.
	 */
	private TMDFe tMDFe;
	private MDFeDocument mdfeDoc;
	/**
	 * Entity read only by montarRetConsReci, for its current lot, status, receiving UF,
	 * environment, version, key and digest.
	 */
	private final EMDFe mdfe;
	
	
	
	
	
	
	public static EMDFeXbean_1_00 newInstance(MDFeDocument mdfeDoc, EMDFe mdfe) {
		return new EMDFeXbean_1_00(mdfeDoc, mdfe);
	}

	/**
	 * Wraps the XMLBeans parse failure in XbeanParseException so callers handle a single parse
	 * error type.
	 */
	public static EMDFeXbean_1_00 newInstance(String xml, EMDFe mdfe) throws XbeanParseException {
		try {
			return new EMDFeXbean_1_00(xml, mdfe);
		} catch (XmlException e) {
			throw new XbeanParseException(e);
		}
	}
	
	public static EMDFeXbean_1_00 newInstance(TMDFe tMDFe, EMDFe mdfe){
		return new EMDFeXbean_1_00(tMDFe, mdfe);
	}

	/**
	 * A null document leaves tMDFe null, which makes isValid return false.
	 */
	private EMDFeXbean_1_00(MDFeDocument mdfeDoc, EMDFe mdfe) {
		LOG.trace("Construindo EMDFeXbean_1_00 com nfeDoc e eme...");
		this.mdfeDoc = mdfeDoc;
		this.mdfe = mdfe;
		this.tMDFe = mdfeDoc != null ? mdfeDoc.getMDFe() : null;
	}
	
	/**
	 * A null xml skips parsing and yields a null document; otherwise the text must parse as an
	 * MDFeDocument.
	 */
	private EMDFeXbean_1_00(String xml, EMDFe mdfe) throws XmlException {
		this(xml != null ? MDFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(MDFeDocument.type)) : null, mdfe);
	}
	
	private EMDFeXbean_1_00(TMDFe tMDFe, EMDFe mdfe){
		LOG.trace("Construindo EMDFeXbean_1_00 com tMDFe e eme...");
		this.tMDFe = tMDFe;
		this.mdfe = mdfe;
		this.mdfeDoc = MDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(MDFeDocument.type));
		this.mdfeDoc.setMDFe(tMDFe);
		// XMLBeans' set copies the given bean into the new document, so the root is fetched again;
		// otherwise setters would edit the caller's object and never reach the text produced from
		// mdfeDoc.
		this.tMDFe = this.mdfeDoc.getMDFe();
	}
	
	
	
	@Override
	public TIPO_AMBIENTE getAmbiente(){
		final TAmb.Enum tamb = tMDFe.getInfMDFe().getIde().getTpAmb();
		// An absent tpAmb gives null instead of failing in fromValue.
		return tamb != null ? TIPO_AMBIENTE.fromValue(tamb.toString()) : null;
	}

	@Override
	public ChaveAcesso getChaveAcesso(){
		// The key is assembled from the fields in tMDFe and paired with the version from
		// getVersaoMe.
		return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(tMDFe), this.getVersaoMe());
	}

	@Override
	public UCpfCnpj getCnpjEmit(){
		final TMDFe.InfMDFe.Emit emit = tMDFe.getInfMDFe().getEmit();
		return new UCpfCnpj(emit.getCNPJ()); 
	}

	@Override
	public Date getDataEmissao(){
		return Data.toDate(tMDFe.getInfMDFe().getIde().getDhEmi(), "yyyy-MM-dd'T'HH:mm:ss"); 
	}

	@Override
	public String getDigestValue(){
		final SignatureType sig = tMDFe.getSignature();
		// Unsigned documents return null; montarRetConsReci passes this value on as digVal.
		if(sig==null){ return null; }
		return XmlBeanUtil.getDigestValue(sig.getSignedInfo().getReference().getDigestValue());
	}

	@Override
	public String getInscricaoEstadualEmit(){
		return tMDFe.getInfMDFe().getEmit().getIE();
	}

	@Override
	public String getMunicipio(){
		return tMDFe.getInfMDFe().getEmit().getEnderEmit().getXMun();
	}

	@Override
	public Integer getNumrDocumentoFiscal(){
		// nMDF is text, so "000123" becomes 123; non-numeric text throws NumberFormatException.
		return Integer.parseInt(tMDFe.getInfMDFe().getIde().getNMDF());
	}

	@Override
	public String getRazaoSocialEmit(){
		return tMDFe.getInfMDFe().getEmit().getXNome();
	}

	@Override
	public Integer getSerie(){
		return Integer.parseInt(tMDFe.getInfMDFe().getIde().getSerie());
	}

	@Override
	public TIPO_EMISSAO getTipoEmissao(){
		// Unlike the other getters, this checks the whole path for null, logs the entity id and
		// returns null instead of throwing.
		if(tMDFe!=null && tMDFe.getInfMDFe()!=null && tMDFe.getInfMDFe().getIde()!=null
				&& tMDFe.getInfMDFe().getIde().getTpEmis()!=null){
			return TIPO_EMISSAO.fromValue(tMDFe.getInfMDFe().getIde().getTpEmis().toString(), this.getModelo());
		}
		LOG.error("Não foi possivel obter o tipo de emissao da entidade: " + this.getId());
		return null;
	}

	@Override
	public UF getUfReceptora(){
		// cUF holds the numeric IBGE code, so the UF is looked up by code, not by abbreviation.
		return UF.fromCodigo(tMDFe.getInfMDFe().getIde().getCUF().toString()); 
	}

	@Override
	public Double getValorTotal(){
		// A missing tot or vCarga is logged and returns null; otherwise text such as "1500.00"
		// parses to 1500.0.
		if(tMDFe.getInfMDFe().getTot()==null
			|| tMDFe.getInfMDFe().getTot().getVCarga()==null){
			LOG.error("Não foi possível obter o valor total do campo <VCarga>, aparentemente o campo está vazio ou é inexistente.");
			return null;
		}
		return Double.parseDouble(tMDFe.getInfMDFe().getTot().getVCarga()); 
	}

	@Override
	public String getVersao(){
		return tMDFe.getInfMDFe().getVersao(); 
	}
	
	@Override
	public IMDFe.MODAL getModal(){
		// modal is read as its integer value and mapped by fromCodModal.
		return IMDFe.MODAL.fromCodModal(tMDFe.getInfMDFe().getIde().getModal().intValue()); 
	}
	
	@Override
	@Transient
	public UF getUfCarregamento() {
		// UFIni and UFFim hold abbreviations, so these use fromSigla rather than fromCodigo.
		return UF.fromSigla(tMDFe.getInfMDFe().getIde().getUFIni().toString());
	}
	
	@Override
	@Transient
	public UF getUfDescarregamento() {
		return UF.fromSigla(tMDFe.getInfMDFe().getIde().getUFFim().toString());
	}

	@Override
	public Integer getQtdeNF() {
		// Always null; only the electronic NF and CT counts are read from tot.
		return null;
	}

	@Override
	public Integer getQtdeNFe() {
		final String qnfe = tMDFe.getInfMDFe().getTot().getQNFe();
		// Blank or missing qNFe gives null, and "3" gives 3; qCTe and qCarga below follow the same
		// rule.
		return StringUtils.isNotBlank(qnfe) ? Integer.valueOf(qnfe) : null;
	}

	@Override
	public Integer getQtdeCT() {
		return null;
	}

	@Override
	public Integer getQtdeCTe() {
		final String qcte = tMDFe.getInfMDFe().getTot().getQCTe();
		return StringUtils.isNotBlank(qcte) ? Integer.valueOf(qcte) : null;
	}

	@Override
	public Double getPesoTotal() {
		final String qCarga = tMDFe.getInfMDFe().getTot().getQCarga();
		return StringUtils.isNotBlank(qCarga) ? Double.valueOf(qCarga) : null;
	}
	
	
	
	@Override
	public String getXmlContingenciaString() {
		// A normal emission is serialized with tpEmis value 2; any other type is serialized with
		// its stored value.
		if(this.getTipoEmissao()==TIPO_EMISSAO.SEFAZ_NORMAL){
			return this.getXml(TMDFe.InfMDFe.Ide.TpEmis.X_2);
		}else{
			return this.getXml(tMDFe.getInfMDFe().getIde().getTpEmis());
		}
	}

	@Override
	public String getXmlNormalString() {
		TMDFe.InfMDFe.Ide.TpEmis.Enum tp = tMDFe.getInfMDFe().getIde().getTpEmis();
		// Always serializes with tpEmis value 1, whatever is stored.
		if(tp!=TMDFe.InfMDFe.Ide.TpEmis.X_1){ tp = TMDFe.InfMDFe.Ide.TpEmis.X_1; }
		return this.getXml(tp);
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
	 * Swaps tpEmis into the shared tree only for the serialization and then restores it, so the
	 * stored emission type stays unchanged for later calls.
	 */
	private String getXml(TMDFe.InfMDFe.Ide.TpEmis.Enum pTpEmis){
		final TMDFe.InfMDFe.Ide ide = tMDFe.getInfMDFe().getIde();
		final TMDFe.InfMDFe.Ide.TpEmis.Enum tpEmis = ide.getTpEmis();
		ide.setTpEmis(pTpEmis);
		final String xml = XmlBeanUtil.xmlText(mdfeDoc);
		ide.setTpEmis(tpEmis);
		return xml;
	}
	
	@Override
	public boolean isValid() {
		// True only when both the document and its root are set.
		if(tMDFe!=null && mdfeDoc!=null){
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public ELotePojo montarLoteFromProc(String xml) throws ValidacaoException {
		MdfeProcDocument proc;
		try {
			proc = MdfeProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(MdfeProcDocument.type));
		} catch (XmlException e1) { throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1); }
		TMDFe mdfeDoProc = proc.getMdfeProc().getMDFe();
		ELoteMDFe elote = new ELoteMDFe();
		elote.montar();
		List<EMDFeLoteMDFe> lmes = elote.getListLoteMensagemEletronica();
		elote.setIdLoteERP(Long.valueOf(1));
		// Takes the first entry, so montar must leave the lot with at least one message.
		EMDFeLoteMDFe lme = lmes.get(0);
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		eme.setXmlObject(mdfeDoProc);
		eme.ligarAoXml(true);
		TProtMDFe.InfProt infProt = proc.getMdfeProc().getProtMDFe().getInfProt();
		// cStat must be numeric text; the lot's Mensagem for the status is read back on the next
		// lines.
		lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
		elote.setVersaoAplicativoSefaz(infProt.getVerAplic());
		Mensagem cstat = lme.getRetornoProcessamentoSefaz();
		if (!cstat.isAutorizacaoHomologada()) {
			String msg = String.format("O documento '%s' está com status diferente de autorizado: %s", eme.getChaveAcessoString(), cstat.getDescricao());
			throw new ValidacaoException(msg);
		}
		// The protocol number is optional in the proc; if it is absent, only a warning is logged
		// and nProt stays unset.
		if (infProt.isSetNProt()) { lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt())); } else { LOG.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString()); }
		Date time = infProt.getDhRecbto().getTime();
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
	public XmlObject montarProc() {
		// Needs mdfe to have a current lot, since the protocol is built from its data.
		RetConsReciMDFeDocument ret = this.montarRetConsReci();
		return this.montarProcMdfe(ret.getRetConsReciMDFe().getProtMDFe());
	}
	
	private MdfeProcDocument montarProcMdfe(TProtMDFe protMdfe) {
		// A blank verAplic is filled with "1" before the protocol goes into the proc.
		if(StringUtils.isBlank(protMdfe.getInfProt().getVerAplic())){ protMdfe.getInfProt().setVerAplic("1"); }
		MdfeProcDocument procDoc = MdfeProcDocument.Factory.newInstance();
		MdfeProcDocument.MdfeProc proc = procDoc.addNewMdfeProc();
		proc.setVersao(tMDFe.getInfMDFe().getVersao());
		// The root and the protocol are copied into the new proc, so later edits to tMDFe do not
		// reach it.
		proc.setMDFe(tMDFe);
		proc.setProtMDFe(protMdfe);
		return procDoc;
	}
	
	@Override
	public String montarProcString() {
		return XmlBeanUtil.procToString(this.montarProc());
	}

	private RetConsReciMDFeDocument montarRetConsReci() {
		// Rebuilds a receipt-query response from stored data. Lot status and receipt number are
		// set only when present. The protocol gets the key, the message status, the processing
		// time, the digest and nProt. For example, nProt 123 gives Id "ID123".
		RetConsReciMDFeDocument retDoc = RetConsReciMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(RetConsReciMDFeDocument.type));
		TRetConsReciMDFe ret = retDoc.addNewRetConsReciMDFe();
		ELoteMensagemEletronicaPojo lme = mdfe.getLoteMeVigente();
		ELotePojo elote = lme.getLote();
		if(elote.getRetornoProcLote()!=null){
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}
		ret.setCUF(TCodUfIBGE.Enum.forString(mdfe.getUfReceptora().getCodIbgeString()));
		if(elote.getNumrRecibo()!=null){ ret.setNRec(elote.getNumrRecibo().toString()); }
		ret.setTpAmb(XmlBeanUtil.getAmbienteMdfe(mdfe.getAmbiente()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(mdfe.getVersao());
		TProtMDFe prot = ret.addNewProtMDFe();
		prot.setVersao(mdfe.getVersao());
		TProtMDFe.InfProt inf = prot.addNewInfProt();
		inf.setChMDFe(mdfe.getChaveAcessoString());
		if(lme.getRetornoProcessamentoSefaz()!=null){
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}
		if(elote.getDataHoraProcessamento()!=null){
			Calendar cal = Calendar.getInstance();
			cal.setTime(elote.getDataHoraProcessamento());
			// Setting the zone after setTime keeps the same instant but shows it in the receiving
			// UF's zone, so dhRecbto carries that UF's offset.
			cal.setTimeZone(TimeZone.getTimeZone(mdfe.getUfReceptora().getTimezoneID()));
			inf.setDhRecbto(cal);
		}
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(mdfe.getDigestValue()));
		if(lme.getNProtAutorizacao()!=null){
			inf.setId("ID"+lme.getNProtAutorizacao().toString());
			inf.setNProt(lme.getNProtAutorizacao().toString());
		}
		// Environment goes to both the response and its protocol; the response uses the mapping
		// helper, while infProt uses the value string directly.
		inf.setTpAmb(TAmb.Enum.forString(mdfe.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());
		return retDoc;
	}
	
	@Override
	public String montarXmlLote(Long idLote) {
		// Wraps the stored MDFe in an enviMDFe with the given lot id, which must be non-null.
		EnviMDFeDocument enviDoc = EnviMDFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviMDFeDocument.type));
		TEnviMDFe envi = enviDoc.addNewEnviMDFe();
		envi.setVersao(this.getVersao());
		envi.setIdLote(idLote.toString());
		envi.setMDFe(mdfeDoc.getMDFe());
		// Every bare <MDFe> start tag gets the portalfiscal namespace declared on it; a tag that
		// already has attributes does not match and is left alone.
		String xml = XmlBeanUtil.xmlText(enviDoc).replaceAll("<MDFe>",
				"<MDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\">");
		// Em contingência, o conteúdo da tag <xJust> não deve ter
		// caracteres de formatação
		if (this.getTipoEmissao() != TIPO_EMISSAO.SEFAZ_NORMAL) {
			// Only the first xJust is trimmed, and only whitespace next to its tags; inner text is
			// kept.
			xml = xml.replaceFirst("<xJust>[\\r\\n \\t]+", "<xJust>");
			xml = xml.replaceFirst("[\\r\\n \\t]+</xJust>", "</xJust>");
		}
		return xml;
	}

	@Override
	public String montarXmlLote(Long idLote, boolean sincrono) {
		// The sincrono flag is ignored; the same lot XML is built either way.
		return this.montarXmlLote(idLote);
	}
	
	
	


	@Override
	public void setAmbiente(TIPO_AMBIENTE ambiente){
		// A null environment sets tpAmb to null instead of leaving the old value.
		if(ambiente!=null){
			tMDFe.getInfMDFe().getIde().setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
		}else{
			tMDFe.getInfMDFe().getIde().setTpAmb(null);
		}
	}

	@Override
	public void setChaveAcesso(ChaveAcesso chave) {
		final TMDFe.InfMDFe inf = tMDFe.getInfMDFe();
		// Id is "MDFe" plus the unmasked key; the numeric code and check digit come from the same
		// key.
		inf.setId("MDFe" + chave.getNoMask());
		inf.getIde().setCMDF(chave.getCodigoNumerico());
		inf.getIde().setCDV(chave.getDv());
	}

	@Override
	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		final TMDFe.InfMDFe.Emit emit = tMDFe.getInfMDFe().getEmit();
		emit.setCNPJ(cnpjEmit.getNoMask());
	}

	@Override
	public void setDataEmissao(Date dataEmissao) {
		final java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(dataEmissao);
		// Stored without a zone offset; getTimeDataEmissaoString derives the zone from the
		// receiving UF.
		tMDFe.getInfMDFe().getIde().setDhEmi(Data.formatar(dataEmissao, "yyyy-MM-dd'T'HH:mm:ss")); 
	}

	@Override
	public void setDigestValue(String digestValue) {
		// Always throws; the digest is read only from the XML signature.
		throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
	}

	@Override
	public void setMunicipio(String municipio) {
		// A null name throws; others are trimmed before storing, as in setRazaoSocialEmit.
		if(municipio==null){ throw new IllegalArgumentException("Municipio nulo"); }
		tMDFe.getInfMDFe().getEmit().getEnderEmit().setXMun(municipio.trim());
	}

	@Override
	public void setNumrDocumentoFiscal(Integer numrDocFiscal) {
		// The number must be non-null and is stored as plain text, with no padding added.
		tMDFe.getInfMDFe().getIde().setNMDF(numrDocFiscal.toString());
	}

	@Override
	public void setRazaoSocialEmit(String razaoSocialEmit) {
		if(razaoSocialEmit==null){ throw new IllegalArgumentException("Razao social do emitente nula"); }
		tMDFe.getInfMDFe().getEmit().setXNome(razaoSocialEmit.trim());
	}

	@Override
	public void setSerie(Integer serie) {
		tMDFe.getInfMDFe().getIde().setSerie(serie.toString());
	}

	@Override
	public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
		// The enum's value string must match one of the schema's tpEmis values.
		tMDFe.getInfMDFe().getIde().setTpEmis(TMDFe.InfMDFe.Ide.TpEmis.Enum.forString(tipoEmissao.getValueString()));
	}

	@Override
	public String getUfReceptoraSigla(){
		return super.getUfReceptoraSigla(); 
	}
	
	@Override
	public void setUfReceptora(UF uf) {
		// Stored as the IBGE code string, the same form getUfReceptora reads back.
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
		// Returns the raw dhEmi text without parsing it.
		return this.tMDFe.getInfMDFe().getIde().getDhEmi();
	}
	
	@Override
	public String getTimeDataEmissaoString() {
		// Combines the raw emission text with the receiving UF to derive the time zone text.
		return Timezone.getTimezone(this.getDataEmissaoString(), this.getUfReceptora());
	}

	
	
}
