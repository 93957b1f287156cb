/*
 * Wraps an NF-e 3.10 XMLBeans document so the rest of the program can read and edit its fields
 * through the ENFe getters and setters. Each accessor walks from the held TNFe down through infNFe
 * to ide, emit, dest, transp, total and the other groups, and each setter writes straight into
 * that same tree. Instances come only from the static newInstance factories, which accept raw XML
 * (a bare NFe, or an nfeProc whose inner NFe is kept), a TNFe or an NFeDocument. Serializing
 * methods briefly swap tpEmis, wrap the NFe in an enviNFe batch, or build an nfeProc from a
 * protocol assembled out of the linked EMensagemEletronicaPojo and its current batch.
 * montarLoteFromProc goes the other way and turns an nfeProc string into a new, authorized batch
 * object.
 */
package br.com.zenmeren.nfe3_10.entidade.xbean;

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
import br.com.zenmeren.me.reader.TIPO_DOCUMENTO;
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
import br.inf.portalfiscal.nfe3_10.EnviNFeDocument;
import br.inf.portalfiscal.nfe3_10.NFeDocument;
import br.inf.portalfiscal.nfe3_10.NfeProcDocument;
import br.inf.portalfiscal.nfe3_10.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe3_10.TAmb;
import br.inf.portalfiscal.nfe3_10.TCodUfIBGE;
import br.inf.portalfiscal.nfe3_10.TEndereco;
import br.inf.portalfiscal.nfe3_10.TEnviNFe;
import br.inf.portalfiscal.nfe3_10.TNFe;
import br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Cobr;
import br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Compra;
import br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Det;
import br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Dest;
import br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Emit;
import br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Ide;
import br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.InfAdic;
import br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.InfAdic.ObsCont;
import br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Transp;
import br.inf.portalfiscal.nfe3_10.TNFe.InfNFe.Transp.Transporta;
import br.inf.portalfiscal.nfe3_10.TNfeProc;
import br.inf.portalfiscal.nfe3_10.TProtNFe;
import br.inf.portalfiscal.nfe3_10.TRetConsReciNFe;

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

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.w3.x2000.x09.xmldsig.SignatureType;

/**
 * Keeps the document and its NFe element side by side, so an edit made through tNFe is what nfeDoc
 * serializes later.
 */
public class ENFeXbean_3_10 extends ENFe implements MensagemEletronicaXmlNfe{

	private static final long serialVersionUID = 1210358174992455270L;
	
	private static final Logger LOG = Logger.getLogger(ENFeXbean_3_10.class);

	/**
	 * When built from a TNFe, this is the element read back from nfeDoc after setNFe, not the
	 * caller's object, so edits here reach the serialized document.
	 */
	private final TNFe 		 tNFe;
	private final NFeDocument nfeDoc;
	
	/**
	 * Supplies the contingency emission type, batch data, access key, digest and protocol numbers
	 * read by getXmlContingenciaString and montarRetConsReci.
	 */
	private final EMensagemEletronicaPojo eme;
	
	private ENFeXbean_3_10(MODELO_ME modelo, TNFe tNFe, EMensagemEletronicaPojo eme) {
		super(modelo);
		LOG.trace("Construindo ENFeXbean_3_10 com tNFe e eme...");
		this.eme = eme;
		
		// A fresh document is created and the given TNFe is set into it; XMLBeans copies on set,
		// so the element read back on the next line is the one this instance owns.
		this.nfeDoc = NFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(NFeDocument.type));
		this.nfeDoc.setNFe(tNFe);
		this.tNFe = this.nfeDoc.getNFe();
	}
	
	private ENFeXbean_3_10(MODELO_ME modelo, NFeDocument nfeDoc, EMensagemEletronicaPojo eme){
		super(modelo);
		LOG.trace("Construindo ENFeXbean_3_10 com nfeDoc e eme...");
		this.nfeDoc = nfeDoc;
		this.eme = eme;
		// A null document leaves tNFe null, which makes isValid return false; most accessors would
		// then fail on their first dereference.
		this.tNFe = (this.nfeDoc!=null?this.nfeDoc.getNFe():null);
	}
	
	private ENFeXbean_3_10(MODELO_ME modelo, NfeProcDocument nfeProcDoc, EMensagemEletronicaPojo eme){
		// Only the NFe element of the proc is kept and its protNFe is dropped; montarProc later
		// rebuilds a protocol from eme instead.
		this(modelo, nfeProcDoc.getNfeProc().getNFe(), eme);
	}
	
	public static ENFeXbean_3_10 newInstance(MODELO_ME modelo, String xml, EMensagemEletronicaPojo eme) throws XbeanParseException{
		try {
			// The document kind is detected from the raw text before parsing, so the right schema
			// type is applied; anything not identified as PROC_NFE is parsed as a bare NFe.
			if (TIPO_DOCUMENTO.identificaTipoDocumento(xml) == TIPO_DOCUMENTO.PROC_NFE){
				XmlOptions xmlOptions = new XmlOptions().setDocumentType(NfeProcDocument.type);
				return new ENFeXbean_3_10(modelo, NfeProcDocument.Factory.parse(xml, xmlOptions), eme);
			} else {
				XmlOptions xmlOptions = new XmlOptions().setDocumentType(NFeDocument.type);
				return new ENFeXbean_3_10(modelo, NFeDocument.Factory.parse(xml, xmlOptions), eme);
			}
		} catch (XmlException e) {
			// Malformed XML reaches callers only as XbeanParseException, with the XmlException
			// kept as its cause.
			throw new XbeanParseException(e);
		} 
	}
	
	public static ENFeXbean_3_10 newInstance(MODELO_ME modelo, TNFe tNFe, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_3_10(modelo, tNFe, eme);
	}
	
	public static ENFeXbean_3_10 newInstance(String codMod, TNFe tNFe, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_3_10(MODELO_ME.fromString(codMod), tNFe, eme);
	}
	
	public static ENFeXbean_3_10 newInstance(MODELO_ME modelo, NFeDocument nfeDoc, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_3_10(modelo, nfeDoc, eme);
	}
	
	public static ENFeXbean_3_10 newInstance(String codMod, NFeDocument nfeDoc, EMensagemEletronicaPojo eme) {
		return new ENFeXbean_3_10(MODELO_ME.fromString(codMod), nfeDoc, eme);
	}
	
    @Override
    public ChaveAcesso getChaveAcesso() {
		// The key is rebuilt from the current fields on every call, so it reflects setter changes
		// made after construction.
		return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(this.tNFe), this.getVersaoMe());
	}
    
	@Override
	public void setChaveAcesso(ChaveAcesso chave) {
		TNFe.InfNFe inf = this.tNFe.getInfNFe();
		// The Id attribute is "NFe" followed by the unmasked key digits, and cNF and cDV are
		// copied from the key so the ide group agrees with the Id.
		inf.setId("NFe"+chave.getNoMask());
		inf.getIde().setCNF(chave.getCodigoNumerico());
		inf.getIde().setCDV(chave.getDv());
	}

	@Override
	public UCpfCnpj getCnpjDest() {
		UCpfCnpj cnpj = null;
		if (this.tNFe.getInfNFe().getDest()!=null){
			String s = this.tNFe.getInfNFe().getDest().getCNPJ();
			// Only a trimmed value of exactly 14 characters is accepted; a blank value or any
			// other length gives null instead of an exception.
			cnpj = StringUtils.isBlank(s) || s.trim().length()!=14?null:new UCpfCnpj(s.trim());
		}
		return cnpj;
	}

	@Override
	public String getCFOP() {
		String cfopNf = null;
		// Returns null when there are no items; otherwise each item's CFOP is added to a set, so
		// repeats collapse.
		if (this.tNFe.getInfNFe().getDetArray() != null && this.tNFe.getInfNFe().getDetArray().length > 0 ){
			Set<String> cfops = new HashSet<>();
			for (Det det : this.tNFe.getInfNFe().getDetArray()){
				cfops.add(det.getProd().getCFOP());
			}
			// Removes the brackets of Set.toString; items with CFOPs 5102, 5102 and 6102 give
			// "5102, 6102" or "6102, 5102", because HashSet keeps no order.
			cfopNf = cfops.toString().replaceAll("\\[|\\]",""); 
		}
		return cfopNf;
	}

	@Override
	public UCpfCnpj getCpfDest() {
		UCpfCnpj cpfDest = null;
		
		if (this.tNFe.getInfNFe().getDest() != null){
			// The CPF text is wrapped as it is, with no length check, unlike getCnpjDest.
			cpfDest = this.tNFe.getInfNFe().getDest() == null || this.tNFe.getInfNFe().getDest().getCPF() == null?null:new UCpfCnpj(this.tNFe.getInfNFe().getDest().getCPF());
		}
		
		return cpfDest;
	}

	@Override
	public Date getDataEmissao() {

		// dhEmi text is converted with the emitter's UF so the resulting Date reflects that
		// state's timezone.
		return Data.formatarTimezone(this.getUFEmitente(), 
				this.tNFe.getInfNFe().getIde().getDhEmi());
	}

	@Override
	public Integer getNumrDocumentoFiscal() {
		// nNF is text in the schema; non-numeric content throws NumberFormatException, and the
		// same holds for serie below.
		return Integer.parseInt(tNFe.getInfNFe().getIde().getNNF());
	}

	@Override
	public Integer getSerie() {
		return Integer.parseInt(tNFe.getInfNFe().getIde().getSerie());
	}

	@Override
	public void setCnpjDest(UCpfCnpj cnpjDest) {
		if (this.tNFe.getInfNFe().getDest() == null){
			// The dest group is created on demand so a note without a recipient can receive one.
			this.tNFe.getInfNFe().addNewDest();
		}
		
		Dest dest = this.tNFe.getInfNFe().getDest();
		// CPF and CNPJ are alternatives in dest; dropping the CPF first leaves only the CNPJ set.
		if (dest.isSetCPF()) {
			dest.unsetCPF();
		}
		dest.setCNPJ(cnpjDest.getNoMask());
	}

	@Override
	public void setCpfDest(UCpfCnpj cpfDest) {
		if (this.tNFe.getInfNFe().getDest() == null){
			this.tNFe.getInfNFe().addNewDest();
		}
		
		Dest dest = this.tNFe.getInfNFe().getDest();
		// Mirrors setCnpjDest: the CNPJ is removed so that only the CPF remains.
		if (dest.isSetCNPJ()) {
			dest.unsetCNPJ();
		}
		dest.setCPF(cpfDest.getNoMask());
	}

	@Override
	public void setDataEmissao(Date dataEmissao) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dataEmissao);
		// The pattern writes the zone offset with a colon, such as -03:00, which is the form dhEmi
		// takes in layout 3.10.
		this.tNFe.getInfNFe().getIde().setDhEmi(Data.formatar(dataEmissao, "yyyy-MM-dd'T'HH:mm:ssXXX"));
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
		// cUF holds the numeric IBGE state code, so the lookup goes by code rather than by state
		// abbreviation.
		return UF.fromCodigo(tNFe.getInfNFe().getIde().getCUF().toString());
	}

	@Override
	public void setUfReceptora(UF uf) {
		this.tNFe.getInfNFe().getIde().setCUF(TCodUfIBGE.Enum.forString(uf.getCodIbgeString()));
	}

	@Override
	public TIPO_AMBIENTE getAmbiente() {
		TAmb.Enum tamb = this.tNFe.getInfNFe().getIde().getTpAmb();
		// A missing tpAmb gives null instead of failing in fromValue.
		return (tamb != null?TIPO_AMBIENTE.fromValue(tamb.toString()):null);
	}

	@Override
	public void setAmbiente(TIPO_AMBIENTE ambiente) {
		this.tNFe.getInfNFe().getIde().setTpAmb(TAmb.Enum.forString(ambiente.getValueString()));
	}

	@Override
	public UCpfCnpj getCnpjEmit() {
		Emit emit = this.tNFe.getInfNFe().getEmit();
		
		// CNPJ is preferred; an emitter with neither CNPJ nor CPF gives null.
		if (emit.isSetCNPJ()){
			return new UCpfCnpj(emit.getCNPJ());
		} else if (emit.isSetCPF()) {
			return new UCpfCnpj(emit.getCPF());
		}
		
		return null;
	}

	@Override
	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		Emit emit = this.tNFe.getInfNFe().getEmit();
		
		// The CNPJ is written before the CPF is unset, so the emitter always ends with exactly the
		// CNPJ.
		emit.setCNPJ(cnpjEmit.getNoMask());
		if (emit.isSetCPF()) {
			emit.unsetCPF();
		}
	}

	@Override
	public String getRazaoSocialDest(){
		if (this.tNFe.getInfNFe().getDest() != null){
			return this.tNFe.getInfNFe().getDest().getXNome();
		}
		return null;
	}

	@Override
	public String getIdEstrangeiro() {
		
		if (this.tNFe.getInfNFe().getDest() != null){
			return this.tNFe.getInfNFe().getDest().getIdEstrangeiro();
		}
		return null;
	}

	public boolean isConsumidorFinal(){
		// True when dest has a foreign id or a CPF; a dest with only a CNPJ, or no dest at all,
		// gives false.
		return (this.getIdEstrangeiro()==null && this.getCpfDest()== null)?false:true;
	}
	
	/**
	 * 
	 * @return True quando a nota tem destinatario estrangeiro (campo idEstrangeiro setado com valor)
	 */
	public boolean isExtrangeiro(){
		return (this.getIdEstrangeiro() != null)?true:false;
	}
	
	@Override
	public String getRazaoSocialEmit(){
		return this.tNFe.getInfNFe().getEmit().getXNome();
	}

	@Override
	public void setRazaoSocialDest(String razaoSocialDest) {
		// A null name is ignored and no dest is created; any other value creates dest if needed
		// and is stored trimmed.
		if (razaoSocialDest != null){
			if (this.tNFe.getInfNFe().getDest() == null){
				this.tNFe.getInfNFe().addNewDest();
			}
			
			this.tNFe.getInfNFe().getDest().setXNome(razaoSocialDest.trim());
		}
	}

	@Override
	public void setRazaoSocialEmit(String razaoSocialEmit) {
		if (razaoSocialEmit == null){
			// Unlike the recipient name, the emitter name is required, so null is rejected instead
			// of ignored.
			throw new IllegalArgumentException(razaoSocialEmit);
		}
		this.tNFe.getInfNFe().getEmit().setXNome(razaoSocialEmit.trim());
	}
	
	@Override
	public String getMunicipio() {
		return this.tNFe.getInfNFe().getEmit().getEnderEmit().getXMun();
	}
	
	@Override
	public void setMunicipio(String municipio) {
		if (municipio == null){
			throw new IllegalArgumentException(municipio);
		}
		this.tNFe.getInfNFe().getEmit().getEnderEmit().setXMun(municipio.trim());
	}

	@Override
	public String getDigestValue(){
		// An unsigned note gives null; otherwise the digest comes from the signature's single
		// reference.
		SignatureType sig = this.tNFe.getSignature();
		if (sig == null){
			return null;
		}
		return XmlBeanUtil.getDigestValue(sig.getSignedInfo().getReference().getDigestValue());
	}
	
	@Override
	public void setDigestValue(String digestValue) {
		// Always throws, because the digest is only ever derived from the signature by
		// getDigestValue.
		throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
	}

	@Override
	public String getXmlContingenciaString() {
		
		// When the stored emission type is normal, the note is serialized with eme's contingency
		// type in its place; otherwise the stored contingency type is kept.
		boolean isTpEmissNormal = this.getTipoEmissao()==TIPO_EMISSAO.SEFAZ_NORMAL;
		
		// Converter tpEmis para o valor de contingencia.
		if (isTpEmissNormal){
			return this.getXml(Ide.TpEmis.Enum.forString(this.eme.getTipoEmissao().getValueString()));
		}

		return this.getXml(this.tNFe.getInfNFe().getIde().getTpEmis());
	}
	
	@Override
	public String getXmlNormalString() {
		Ide.TpEmis.Enum tp = this.tNFe.getInfNFe().getIde().getTpEmis();
		
		// Types 1 and 3 are kept; any other value is written as 1 in the output only, so a note
		// stored with tpEmis 9 is serialized showing 1.
		boolean tpEmisContingencia = tp != Ide.TpEmis.X_1 && tp != Ide.TpEmis.X_3;
		
		if (tpEmisContingencia) {
			tp = Ide.TpEmis.X_1;
		}
		
		return this.getXml(tp);
	}

	private String getXml(Ide.TpEmis.Enum pTpEmis) {
		Ide ide = this.tNFe.getInfNFe().getIde();
		Ide.TpEmis.Enum tpEmis = ide.getTpEmis();
		// The stored tpEmis is swapped in the live tree because serialization reads that tree
		// directly.
		ide.setTpEmis(pTpEmis);

		String xml = XmlBeanUtil.xmlText(this.nfeDoc);
		// Restoring right after serializing keeps the stored emission type unchanged; without it a
		// single call would alter the note for good.
		ide.setTpEmis(tpEmis);

		return xml;
	}
	
	@Override
	public TIPO_EMISSAO getTipoEmissao() {
		if (this.tNFe != null 
				&& this.tNFe.getInfNFe() != null
				&& this.tNFe.getInfNFe().getIde() != null
				&& this.tNFe.getInfNFe().getIde().getTpEmis() != null) {
			// The conversion also takes the model, so the same tpEmis text can map to different
			// TIPO_EMISSAO values per model.
			return TIPO_EMISSAO.fromValue(tNFe.getInfNFe().getIde().getTpEmis().toString(), this.getModelo());
		}
		
		// Logs and returns null instead of throwing when any level of the path up to tpEmis is
		// missing.
		LOG.error("Nao foi possivel obter o tipo de emissao da entidade: " + this.getId());
		return null;
	}

	@Override
	public void setTipoEmissao(TIPO_EMISSAO tipoEmissao) {
		this.tNFe.getInfNFe().getIde().setTpEmis(Ide.TpEmis.Enum.forString(tipoEmissao.getValueString()));
	}

	@Override
	public NFeDocument getXmlObject() {
		return nfeDoc;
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
	public String getEnderecoDestUmaLinha(){
		
		if (this.tNFe.getInfNFe().getDest() == null || this.tNFe.getInfNFe().getDest().getEnderDest() == null){
			return null;
		}
		
		return XmlBeanUtil.getEnderecoUmaLinha(this.tNFe.getInfNFe().getDest().getEnderDest());
	}

	@Override
	public String getTelefoneDest(){
		
		if (this.tNFe.getInfNFe().getDest() == null || this.tNFe.getInfNFe().getDest().getEnderDest() == null){
			return null;
		}
		
		TEndereco ender = this.tNFe.getInfNFe().getDest().getEnderDest();
		
		return !ender.isSetFone()?null:ender.getFone();
	}

	@Override
	public boolean isValid() {
		// Only checks that both references exist; the content is not validated.
		return (this.tNFe != null && this.nfeDoc != null);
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
		// vNF is parsed into a Double; getValorTotalNF returns the same text unparsed.
		return Double.parseDouble(this.tNFe.getInfNFe().getTotal().getICMSTot().getVNF());
	}
	
	/**
	 * Usar getValorTotal().
	 */
	@Override
	@Deprecated
	public String getValorTotalNF() {
		return this.tNFe.getInfNFe().getTotal().getICMSTot().getVNF();
	}

	@Override
	public String getObsCont(String xCampo){
		
		// Returns null when the infAdic group is absent, and also when it has no obsCont entries.
		if (!this.tNFe.getInfNFe().isSetInfAdic()){
			return null;
		}
		
		InfAdic adic = this.tNFe.getInfNFe().getInfAdic();
		if (adic.getObsContArray() == null || adic.getObsContArray().length <= 0){
			return null;
		}

		for (ObsCont obs: adic.getObsContArray()){
			// The first entry whose xCampo matches, ignoring case, wins; later entries with the
			// same name are not read.
			if (obs.getXCampo().equalsIgnoreCase(xCampo)){
				return obs.getXTexto();
			}
		}
		
		return null;
	}

	@Override
	public List<Map<String, String>> getObsContList(){
		
		List<Map<String, String>> lista = new ArrayList<>();
		
		if (!this.tNFe.getInfNFe().isSetInfAdic()){
			return lista;
		}
		
		InfAdic adic = this.tNFe.getInfNFe().getInfAdic();
		if (adic.getObsContArray() == null || adic.getObsContArray().length <= 0){
			return lista;
		}

		for (ObsCont obs: adic.getObsContArray()){
			// Each obsCont becomes its own single-entry map, so document order and repeated field
			// names are both kept.
			Map<String, String> map = new HashMap<>();
			map.put(obs.getXCampo(), obs.getXTexto());
			lista.add(map);
		}
		
		return lista;
	}
	
	@Override
	public List<UCpfCnpj> getCnpjDestinatariosEmail(){
		
		List<UCpfCnpj> cnpjs = new ArrayList<>();
		
		// The recipient's CNPJ is used when present and valid; only when it is missing is the CPF
		// tried, so at most one recipient entry is added.
		UCpfCnpj dest = this.getCnpjDest();
		if (dest != null){
			cnpjs.add(dest);
		} else {
			dest = this.getCpfDest();
			if (dest != null){
				cnpjs.add(dest);
			}
		}

		Transp transp = this.tNFe.getInfNFe().getTransp();
		if (transp.isSetTransporta()){
			// A carrier CNPJ is added only if it is valid and differs from the emitter's, so a
			// note carried by its own emitter adds nothing for the CNPJ.
			if (transp.getTransporta().isSetCNPJ() 
					&& UCpfCnpj.isValidCNPJ(transp.getTransporta().getCNPJ()) 
					&& !transp.getTransporta().getCNPJ().equals(this.getCnpjEmit().getNoMask())){
				cnpjs.add(new UCpfCnpj(transp.getTransporta().getCNPJ()));
			} else if (transp.getTransporta().isSetCPF() 
					&& UCpfCnpj.isValidCpf(transp.getTransporta().getCPF())){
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
		if (this.tNFe.getInfNFe().getDest() == null || this.tNFe.getInfNFe().getDest().getEnderDest() == null){
			return null;
		}
		// Returns null without a dest address; otherwise the text cMun is parsed into an int.
		return Integer.parseInt(this.tNFe.getInfNFe().getDest().getEnderDest().getCMun());
	}

	@Override
	public Integer getCodigoMunicipioFG() {
		return Integer.parseInt(this.tNFe.getInfNFe().getIde().getCMunFG());
	}

	@Override
	public Integer getFinalidade() {
		// The enum's text value is parsed, so finNFe "1" gives 1; indPag and tpNF below follow the
		// same route.
		return Integer.parseInt(tNFe.getInfNFe().getIde().getFinNFe().toString());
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
		if (this.tNFe.getInfNFe().getDest() == null || this.tNFe.getInfNFe().getDest().getEnderDest() == null){
			return null;
		}

		// The recipient UF comes from its abbreviation in enderDest, while getUfReceptora uses the
		// IBGE code in ide.
		return UF.fromSigla(this.tNFe.getInfNFe().getDest().getEnderDest().getUF().toString());
	}

	@Override
	public String montarXmlLote(Long idLote) {
		// Defaults to asynchronous sending, which writes indSinc as 0.
		return this.montarXmlLote(idLote, false);
	}
	
	@Override
	public String montarXmlLote(Long idLote, boolean sincrono) {
		// Builds a single-note enviNFe batch with this note's version, the batch id and the sync
		// flag.
		EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviNFeDocument.type));
		TEnviNFe envi = enviDoc.addNewEnviNFe();
		envi.setVersao(this.getVersao());
		envi.setIdLote(idLote.toString());
		envi.setIndSinc(sincrono?TEnviNFe.IndSinc.X_1:TEnviNFe.IndSinc.X_0);
		// Setting the array copies the NFe element into the batch, so later edits to this note do
		// not alter the batch document.
		envi.setNFeArray(new TNFe[]{this.nfeDoc.getNFe()});

		// Adds the default namespace to each NFe start tag by plain text replacement; only the
		// exact text "<NFe>" matches.
		String xml = XmlBeanUtil.xmlText(enviDoc).replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

		// For contingency notes, whitespace right after the opening xJust tag and right before the
		// closing one is stripped, so the justification is sent without padding; only the first
		// occurrence of each is changed.
		if(this.getTipoEmissao() != TIPO_EMISSAO.SEFAZ_NORMAL) {
			xml = xml.replaceFirst("<xJust>[\\r\\n \\t]+", "<xJust>");
			xml = xml.replaceFirst("[\\r\\n \\t]+</xJust>", "</xJust>");
		}

		return xml;
	}
	
	/**
	 * Rebuilds a retConsReciNFe from stored batch and message data, holding one protNFe for this
	 * note, so a proc can be formed without the original SEFAZ reply.
	 */
	private RetConsReciNFeDocument montarRetConsReci(){
		RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance();
		TRetConsReciNFe ret = retDoc.addNewRetConsReciNFe();
		
		ELoteMensagemEletronicaPojo lme = this.eme.getLoteMeVigente();
		ELotePojo elote = lme.getLote();

		// Se tivermos o retorno da sefaz pegamos os retornos. 
		if (elote.getRetornoProcLote() != null){
			// Batch status and reason are written only when a processing return was recorded.
			ret.setCStat(elote.getRetornoProcLote().getCodigoString());
			ret.setXMotivo(elote.getRetornoProcLote().getDescricao());
		}
		
		ret.setCUF(TCodUfIBGE.Enum.forString(this.eme.getUfReceptora().getCodIbgeString()));
		if (elote.getNumrRecibo() != null){
			ret.setNRec(elote.getNumrRecibo().toString());
		}
		ret.setTpAmb(TAmb.Enum.forString(this.eme.getAmbiente().getValueString()));
		ret.setVerAplic(elote.getVersaoAplicativoSefaz());
		ret.setVersao(this.eme.getVersao());
		
		// Inserimos uma unica nota...
		TProtNFe prot = ret.addNewProtNFe();
		prot.setVersao(this.eme.getVersao());
		
		TProtNFe.InfProt inf = prot.addNewInfProt();
		inf.setChNFe(this.eme.getChaveAcessoString());
		
		// The note's own status comes from the message-in-batch record, not from the batch.
		if (lme.getRetornoProcessamentoSefaz() != null){
			inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
			inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
		}
		
		if (elote.getDataHoraProcessamento() != null){
			// dhRecbto is set only when a processing time is known, using the receiving UF's
			// formatted offset.
			DataRecebimentoSetterUtil.setDhRecebimento(inf, inf.getClass(), elote.getDataHoraProcessamento(), 
					this.eme.getUfReceptora().getOffSetTimeZoneFormatado());
		}
		
		// The digest stored on eme is turned back into bytes for digVal.
		inf.setDigVal(XmlBeanUtil.getBytesDigestValue(this.eme.getDigestValue()));
		
		// The authorization protocol wins over the denial protocol; with neither, Id and nProt
		// stay unset.
		if (lme.getNProtAutorizacao() != null){
			inf.setId("ID"+lme.getNProtAutorizacao().toString());
			inf.setNProt(lme.getNProtAutorizacao().toString());
		} else if (lme.getNProtDenegacao() != null){
			inf.setId("ID"+lme.getNProtDenegacao().toString());
			inf.setNProt(lme.getNProtDenegacao().toString());
		}
		inf.setTpAmb(TAmb.Enum.forString(this.eme.getAmbiente().getValueString()));
		inf.setVerAplic(elote.getVersaoAplicativoSefaz());
		
		return retDoc;
	}
	
	private NfeProcDocument montarProcNfe(TProtNFe protnfe){
		// A blank verAplic is replaced with "1" before building the proc.
		if (StringUtils.isBlank(protnfe.getInfProt().getVerAplic())){
			protnfe.getInfProt().setVerAplic("1");
		}
		NfeProcDocument procDoc = NfeProcDocument.Factory.newInstance();
		TNfeProc proc = procDoc.addNewNfeProc();
		// The proc takes its version from infNFe and holds this note next to the given protocol.
		proc.setVersao(this.tNFe.getInfNFe().getVersao());
		proc.setNFe(this.tNFe);
		proc.setProtNFe(protnfe);
		return procDoc;
	}
	
	@Override
	public XmlObject montarProc() {
		RetConsReciNFeDocument ret = this.montarRetConsReci();
		// Only the single protNFe that montarRetConsReci creates, at index 0, is used; the
		// surrounding retConsReci is discarded.
		return this.montarProcNfe(ret.getRetConsReciNFe().getProtNFeArray(0));
	}
	
	@Override
	public String montarProcString(){
		return XmlBeanUtil.procToString(this.montarProc());
	}

	@Override
	public String getJustificativa() {
		return this.tNFe.getInfNFe().getIde().getXJust();
	}
	
	@Override
	public void setJustificativa(String justificativa) {
		// A blank justification removes xJust instead of writing an empty element; with nothing
		// set, nothing changes.
		if (StringUtils.isNotBlank(justificativa)){
			this.tNFe.getInfNFe().getIde().setXJust(justificativa);
		} else if (this.tNFe.getInfNFe().getIde().isSetXJust()){
			this.tNFe.getInfNFe().getIde().unsetXJust();
		}
	}

	@Override
	public Date getDataHoraEntradaContingencia() {
		String dh = this.tNFe.getInfNFe().getIde().getDhCont();
		
		if (StringUtils.isBlank(dh)){
			return null;
		}
		
		// Blank dhCont gives null; otherwise the text is read with an ISO offset pattern.
		return Data.toDate(dh, "yyyy-MM-dd'T'HH:mm:ssX");
	}

	@Override
	public void setDataHoraEntradaContingencia(Date dh) {
		if (dh != null){
			// A null date removes dhCont when present, mirroring setJustificativa.
			this.tNFe.getInfNFe().getIde().setDhCont(Data.formatarDataWithTimezone(dh));
		} else if (this.tNFe.getInfNFe().getIde().isSetDhCont()){
			this.tNFe.getInfNFe().getIde().unsetDhCont();
		}
	}

	@Override
	public ELotePojo montarLoteFromProc(String xml) throws ValidacaoException {
		// Reads only the given XML and creates a new batch; this instance's own document and eme
		// are not touched.
		NfeProcDocument proc;
		try {
			proc = NfeProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NfeProcDocument.type));
		} catch (XmlException e1) {
			// Parse errors surface as unchecked exceptions, not as ValidacaoException.
			throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
		}
		
		TNFe tnfe = proc.getNfeProc().getNFe();
		
		ELoteNFe elote = new ELoteNFe(getModelo());
		elote.montar();
		List<ENFeLoteNFePojo> lmes = elote.getListLoteMensagemEletronica();
		// Colocamos um idLote qualquer
		elote.setIdLoteERP(1L);
		// Takes the first message-in-batch entry of the list that elote.montar() produced.
		ENFeLoteNFePojo lme = lmes.get(0);
		EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
		// Attaches the parsed NFe to the new message, then binds the message to that XML.
		eme.setXmlObject(tnfe);
		eme.ligarAoXml(true);

		TProtNFe.InfProt infProt = proc.getNfeProc().getProtNFe().getInfProt();
		
		// cStat is stored as an int and then read back as a Mensagem to test for authorization.
		lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
		elote.setVersaoAplicativoSefaz(infProt.getVerAplic());
		
		Mensagem cstat = lme.getRetornoProcessamentoSefaz();
		
		// Any status other than an authorized one stops the import with a message naming the
		// access key and the status description.
		if (!cstat.isAutorizacaoHomologada()){
			String msg = String.format("O documento '%s' esta com status diferente de autorizado: %s", 
					eme.getChaveAcessoString(), cstat.getDescricao()); 
			throw new ValidacaoException(msg);
		}
		
		// A missing nProt only logs a warning and leaves the authorization protocol unset.
		if (infProt.isSetNProt()){
			lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt()));
		} else {
			LOG.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
		}
		
		// Usamos a data de recebimento que vem na tag.
		Date time = Data.parseDataXmlWithNoTimezone(infProt.xgetDhRecbto().getStringValue());
		
		// The same dhRecbto time fills all five batch timestamps: send, processing, local
		// processing, receipt and local receipt.
		elote.setDataHoraEnvio(time);
		elote.setDataHoraProcessamento(time);
		elote.setDataHoraProcessamentoLocal(time);
		elote.setDataHoraRecibo(time);
		elote.setDataHoraReciboLocal(time);

		// Custom content is left empty and tagged with a fixed type string.
		eme.setXmlConteudoCustomizado("");
		eme.setTipoConteudoCustomizado("tpcustom-nfe-sefaz");
		
		return elote;
	}

	@Override
	public ELotePojo montarLoteFromProcCanc(String xml) throws ValidacaoException {
		// Always throws NotImplementedException for this operation.
		throw new NotImplementedException("descontinuado favor usar evento");
	}

	@Override
	public String getEmailDest() {
		if (this.tNFe.getInfNFe().getDest() == null){
			return null;
		}
		
		return this.tNFe.getInfNFe().getDest().getEmail();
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
		if (this.tNFe.getInfNFe().getDest() == null){
			return null;
		}
		return this.tNFe.getInfNFe().getDest().getIE();
	}

	@Override
	public String getRazaoSocialTransp() {
		
		Transporta transporta = this.tNFe.getInfNFe().getTransp().getTransporta();
		// Returns null when there is no carrier group.
		if (transporta == null){
			return null;
		}
		
		return transporta.getXNome();
	}

	@Override
	public UCpfCnpj getCpfCnpjTransp() {
		
		Transporta transporta = this.tNFe.getInfNFe().getTransp().getTransporta();
		
		if (transporta == null){
			return null;
		}
		
		String s = null;
		
		// The carrier's CNPJ is preferred over its CPF; with neither set the result is null.
		if (transporta.isSetCNPJ()){
			s = transporta.getCNPJ();
		} else if(transporta.isSetCPF()){
			s = transporta.getCPF();
		} else {
			return null;
		}
		
		// CNPJ tem 14 digitos e CPF tem 11
		return StringUtils.isBlank(s) || (s.trim().length()!=14 && s.trim().length()!=11)?null:new UCpfCnpj(s.trim());
	}

	@Override
	public String getQRCode() {

		// Reads qrCode from the infNFeSupl group.
		return this.tNFe.getInfNFeSupl().getQrCode();
	}
	
	@Override
	public Set<String> getChavesAcessoNFesReferenciadas() {
		
		Set<String> chavesAcessoNFesRelacionadas = new HashSet<>();
		
		// Collects refNFe from each referenced document; an NFref without refNFe adds null to the
		// set.
		for (Ide.NFref ref: this.tNFe.getInfNFe().getIde().getNFrefArray()){
			chavesAcessoNFesRelacionadas.add(ref.getRefNFe());
		}
		
		return chavesAcessoNFesRelacionadas;
	}
	
	@Override
	public String getXPed() {
		Compra compra = this.tNFe.getInfNFe().getCompra();
		// Null when the note has no purchase group.
		return compra != null?compra.getXPed():null;
	}
	
	@Override
	public String getDataEmissaoString() {
		return tNFe.getInfNFe().getIde().getDhEmi();
	}
	
	@Override
	public String getTimeDataEmissaoString() {
		// The time and zone are derived from the raw dhEmi text together with the emitter's UF.
		return Timezone.getTimezone(getDataEmissaoString(), getUFEmitente());
	}

	@Override
	public List<Duplicata> getDuplicatas() {
		Cobr cobr = tNFe.getInfNFe().getCobr();
		
		// Requires a cobr group with at least one dup; otherwise the immutable empty list is
		// returned, so callers cannot add to it.
		if (cobr != null && cobr.getDupArray() != null && cobr.getDupArray().length > 0 ) {
			List<Duplicata> duplicatas = new ArrayList<>();
			// Each dup becomes a Duplicata holding its number, its due date converted to a Date
			// and its value parsed into a Double, kept in document order.
			Arrays.asList(cobr.getDupArray()).forEach(d -> duplicatas.add(new Duplicata(d.getNDup(), Data.asDate(d.getDVenc()), Double.parseDouble(d.getVDup()))));
			return duplicatas;
		}
		
		return Collections.emptyList();
	}
}
