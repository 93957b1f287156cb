/*
 * Wraps an NF-e layout 2.00 XMLBeans document and exposes its fields through the ENFe accessors,
 * reading and writing directly in the TNFe tree, so each setter changes the XML that later
 * serialization produces. Instances come from the static newInstance factories, built from raw
 * XML, an existing TNFe or an NFeDocument, and nfeDoc and tNFe always refer to the same tree. The
 * XML outputs (getXmlNormalString, getXmlContingenciaString, montarXmlLote) render nfeDoc and may
 * override tpEmis for that one render. montarProc joins the note with a protocol assembled from
 * the associated message pojo and its current lot. montarLoteFromProc and montarLoteFromProcCanc
 * go the other way, turning a processed or cancellation proc XML into a new lot entity.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.EConteudoCustomizado;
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
import br.com.zenmeren.nfe1_10.entidade.xbean.XbeanParseException;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.ValidacaoException;
import br.inf.portalfiscal.nfe2_00.EnviNFeDocument;
import br.inf.portalfiscal.nfe2_00.NFeDocument;
import br.inf.portalfiscal.nfe2_00.NfeProcDocument;
import br.inf.portalfiscal.nfe2_00.ProcCancNFeDocument;
import br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe2_00.TAmb;
import br.inf.portalfiscal.nfe2_00.TCodUfIBGE;
import br.inf.portalfiscal.nfe2_00.TEndereco;
import br.inf.portalfiscal.nfe2_00.TEnviNFe;
import br.inf.portalfiscal.nfe2_00.TNFe;
import br.inf.portalfiscal.nfe2_00.TNfeProc;
import br.inf.portalfiscal.nfe2_00.TProtNFe;
import br.inf.portalfiscal.nfe2_00.TRetCancNFe;
import br.inf.portalfiscal.nfe2_00.TRetConsReciNFe;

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
 * Accessors navigate tNFe without null checks unless noted, so a missing child element surfaces as
 * a NullPointerException; isValid only tells whether a document is present at all.
 */
public class ENFeXbean_2_00 extends ENFe implements MensagemEletronicaXmlNfe {

    private static final long       serialVersionUID = 1210358174992455270L;
    private static Logger           log              = Logger.getLogger(ENFeXbean_2_00.class);

    /**
     * Root NFe element of nfeDoc. Every accessor reads and writes through it, so it must be the
     * very object nfeDoc holds for changes to reach the serialized XML.
     */
    private TNFe                    tNFe;

    // Utilizado para montar o xml
    private NFeDocument             nfeDoc;

    /**
     * Message pojo this wrapper belongs to. Only montarRetConsReci reads it, taking protocol, lot
     * and environment data from it, so it may be null when montarProc is never called.
     */
    private final EMensagemEletronicaPojo eme;


    /**
     * A null or blank XML string yields a wrapper with no document, which isValid reports as
     * false. Otherwise the text is parsed as an NFe document, and any XmlException propagates to
     * the factory.
     */
    private ENFeXbean_2_00(String xml, EMensagemEletronicaPojo eme ) throws XmlException {
        this(StringUtils.isNotBlank(xml) ? NFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NFeDocument.type)) : null, eme);
    }

    private ENFeXbean_2_00(TNFe tNFe, EMensagemEletronicaPojo eme ) {
        super(MODELO_ME.NFE);
        log.trace("Construindo ENFeXBean2 com tNFe e eme...");

        this.eme = eme;
        // A fresh document wraps a copy of the given TNFe. Serialization then goes through nfeDoc,
        // and tNFe is replaced by the document's own NFe so both refer to the same object.
        this.nfeDoc = NFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(NFeDocument.type));
        this.nfeDoc.setNFe(tNFe);
        this.tNFe = this.nfeDoc.getNFe();
    }

    /**
     * Uses the given document as it is, so edits through this wrapper are seen by anyone else
     * holding nfeDoc. A null document leaves both fields null.
     */
    private ENFeXbean_2_00(NFeDocument nfeDoc, EMensagemEletronicaPojo eme) {
        super(MODELO_ME.NFE);
        log.trace("Construindo ENFeXBean2 com nfeDoc e eme...");

        this.nfeDoc = nfeDoc;
        this.eme = eme;
        this.tNFe = nfeDoc != null ? nfeDoc.getNFe() : null;
    }

    /**
     * Wraps parse failures in XbeanParseException, so callers handle a single checked type.
     */
    public static ENFeXbean_2_00 newInstance(String xml, EMensagemEletronicaPojo eme) throws XbeanParseException {
        try {
            return new ENFeXbean_2_00(xml, eme);
        } catch (XmlException e) {
            throw new XbeanParseException(e);
        }
    }

    public static ENFeXbean_2_00 newInstance(TNFe tNFe, EMensagemEletronicaPojo eme) {
        return new ENFeXbean_2_00(tNFe, eme);
    }

    public static ENFeXbean_2_00 newInstance(NFeDocument nfeDoc, EMensagemEletronicaPojo eme) {
        return new ENFeXbean_2_00(nfeDoc, eme);
    }


    @Override
    public ChaveAcesso getChaveAcesso() {
        // The key is rebuilt from the current TNFe on every call, so it reflects any setter
        // changes made since; its version comes from getVersaoMe.
        return new ChaveAcesso(ChaveAcessoUtil.montarChaveAcesso(this.tNFe), this.getVersaoMe());
    }

    @Override
    public void setChaveAcesso(ChaveAcesso peChave) {
        // Writes the key into three places that must agree: the infNFe Id prefixed with NFe, the
        // numeric code cNF and the check digit cDV. Other ide and emitter fields are left as they
        // are.
        TNFe.InfNFe inf = this.tNFe.getInfNFe();
        inf.setId("NFe" + peChave.getNoMask());
        inf.getIde().setCNF(peChave.getCodigoNumerico());
        inf.getIde().setCDV(peChave.getDv());
    }


    @Override
    public UCpfCnpj getCnpjDest() {
        String cnpj = this.tNFe.getInfNFe().getDest().getCNPJ();
        // Only a non-blank value of exactly 14 characters after trimming counts as a CNPJ. For
        // example, ' 12345678000199 ' becomes a 14-digit UCpfCnpj, while a blank or 11-character
        // value returns null.
        return ((!StringUtils.isBlank(cnpj) && cnpj.trim().length() == 14) ? new UCpfCnpj(cnpj.trim()) : null);
    }

    @Override
    public String getCFOP() {
        // Collects the distinct CFOP of every item and returns them comma separated, by stripping
        // the brackets from the Set's toString. For example, items with 5102, 5102 and 6102 yield
        // either '5102, 6102' or '6102, 5102', since HashSet order is not defined. A note with no
        // items gives null.
        if (this.tNFe.getInfNFe().getDetArray() != null && this.tNFe.getInfNFe().getDetArray().length > 0) {
            Set<String> cfops = new HashSet<String>();

            for(TNFe.InfNFe.Det det : this.tNFe.getInfNFe().getDetArray()) {
                cfops.add(det.getProd().getCFOP().toString());
            }

            return cfops.toString().replaceAll("\\[|\\]", "");
        }

        return null;
    }

    @Override
    public UCpfCnpj getCpfDest() {
        // Unlike getCnpjDest, there is no trimming or length check here; any non-null CPF is
        // wrapped as it is.
        return (this.tNFe.getInfNFe().getDest().getCPF() == null ? null : new UCpfCnpj(this.tNFe.getInfNFe().getDest().getCPF()));
    }

    @Override
    public Date getDataEmissao() {
        // Parses dEmi with the same yyyy-MM-dd pattern that setDataEmissao writes, so the time of
        // day is lost on a round trip.
        return Data.toDate(this.tNFe.getInfNFe().getIde().getDEmi(), "yyyy-MM-dd");
    }

    @Override
    public Integer getNumrDocumentoFiscal() {
        // nNF and serie are stored as text; Integer.parseInt throws NumberFormatException when the
        // element is absent or not numeric.
        return Integer.parseInt(this.tNFe.getInfNFe().getIde().getNNF());
    }

    @Override
    public Integer getSerie() {
        return Integer.parseInt(this.tNFe.getInfNFe().getIde().getSerie());
    }

    @Override
    public void setCnpjDest(UCpfCnpj cnpjDest) {
        TNFe.InfNFe.Dest dest = this.tNFe.getInfNFe().getDest();

        // CPF and CNPJ are alternatives in dest, so any CPF is removed before the CNPJ is written,
        // leaving only one of them in the XML.
        if (dest.isSetCPF()) {
            dest.unsetCPF();
        }

        dest.setCNPJ(cnpjDest.getNoMask());
    }

    @Override
    public void setCpfDest(UCpfCnpj cpfDest) {
        TNFe.InfNFe.Dest dest = this.tNFe.getInfNFe().getDest();

        // Mirror of setCnpjDest: a CNPJ is removed so that only the CPF remains.
        if (dest.isSetCNPJ()) {
            dest.unsetCNPJ();
        }

        dest.setCPF(cpfDest.getNoMask());
    }

    @Override
    public void setDataEmissao(Date dataEmissao) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dataEmissao);

        // Writes the same yyyy-MM-dd text that getDataEmissao parses and getDataEmissaoString
        // returns unchanged.
        this.tNFe.getInfNFe().getIde().setDEmi(Data.formatar(dataEmissao, "yyyy-MM-dd"));
    }

    @Override
    public String getDataEmissaoString() {
        return this.tNFe.getInfNFe().getIde().getDEmi();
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
        // cUF holds the IBGE numeric state code, so the lookup is by code, whereas getUFEmitente
        // and getUfDestinatario look up by the address UF abbreviation.
        return UF.fromCodigo(this.tNFe.getInfNFe().getIde().getCUF().toString());
    }

    @Override
    public void setUfReceptora(UF peUF) {
        // Converts through the IBGE code string, the inverse of getUfReceptora.
        this.tNFe.getInfNFe().getIde().setCUF(TCodUfIBGE.Enum.forString(peUF.getCodIbgeString()));
    }

    @Override
    public TIPO_AMBIENTE getAmbiente() {
        TAmb.Enum tamb = this.tNFe.getInfNFe().getIde().getTpAmb();
        // A missing tpAmb gives null instead of throwing.
        return (tamb != null ? TIPO_AMBIENTE.fromValue(tamb.toString()) : null);
    }

    @Override
    public void setAmbiente(TIPO_AMBIENTE peTipoAmbiente) {
        // A null argument is passed on as null instead of going through the enum conversion.
        if (peTipoAmbiente != null) {
            this.tNFe.getInfNFe().getIde().setTpAmb(TAmb.Enum.forString(peTipoAmbiente.getValueString()));
        } else {
            this.tNFe.getInfNFe().getIde().setTpAmb(null);
        }
    }

    @Override
    public UCpfCnpj getCnpjEmit() {
        TNFe.InfNFe.Emit emit = this.tNFe.getInfNFe().getEmit();

        // CNPJ takes precedence. A CPF is returned only when no CNPJ is set, and null when neither
        // is present.
        if (emit.isSetCNPJ()) {
            return new UCpfCnpj(emit.getCNPJ());
        } else if (emit.isSetCPF()) {
            return new UCpfCnpj(emit.getCPF());
        } else {
            return null;
        }

    }

    @Override
    public void setCnpjEmit(UCpfCnpj cnpjEmitente) {
        TNFe.InfNFe.Emit emit = this.tNFe.getInfNFe().getEmit();
        // Setting the CNPJ and then dropping any CPF keeps the emitter with a single document, as
        // setCnpjDest does for dest.
        emit.setCNPJ(cnpjEmitente.getNoMask());
        if (emit.isSetCPF()) {
            emit.unsetCPF();
        }
    }

    @Override
    public String getRazaoSocialDest() {
        return this.tNFe.getInfNFe().getDest().getXNome();
    }

    @Override
    public String getRazaoSocialEmit() {
        return this.tNFe.getInfNFe().getEmit().getXNome();
    }

    @Override
    public UF getUFEmitente() {
        // Looks up by the emitter address UF abbreviation; getTimeDataEmissaoString depends on
        // this value.
        return UF.fromSigla(this.tNFe.getInfNFe().getEmit().getEnderEmit().getUF().toString());
    }

    @Override
    public Integer getTpNF() {
        // tpNF is a schema enum, so it is converted through its string form, the same way
        // getTipoOperacao does it.
        return Integer.valueOf(this.tNFe.getInfNFe().getIde().getTpNF().toString());
    }


    @Override
    public String getIeDest() {
        return this.tNFe.getInfNFe().getDest().getIE();
    }

    @Override
    public void setRazaoSocialDest(String razaoSocialDest) {
        // A null name is ignored here, while setRazaoSocialEmit rejects it. Non-null names are
        // stored trimmed.
        if (razaoSocialDest != null) {
            this.tNFe.getInfNFe().getDest().setXNome(razaoSocialDest.trim());
        }
    }

    @Override
    public void setRazaoSocialEmit(String razaoSocialEmit) {
        if (razaoSocialEmit == null) {
            throw new IllegalArgumentException(razaoSocialEmit);
        }

        this.tNFe.getInfNFe().getEmit().setXNome(razaoSocialEmit.trim());
    }

    @Override
    public String getMunicipio() {
        return  this.tNFe.getInfNFe().getEmit().getEnderEmit().getXMun();
    }

    @Override
    public void setMunicipio(String municipio) {
        if (municipio == null) {
            throw new IllegalArgumentException(municipio);
        }

        this.tNFe.getInfNFe().getEmit().getEnderEmit().setXMun(municipio.trim());
    }

    @Override
    public String getDigestValue() {

        // An unsigned note has no Signature element and gives null. Otherwise the digest bytes of
        // the signature reference are turned into text by XmlBeanUtil.
        SignatureType sig = this.tNFe.getSignature();
        if (sig == null) {
            return null;
        }

        return XmlBeanUtil.getDigestValue(sig.getSignedInfo().getReference().getDigestValue());
    }

    @Override
    public void setDigestValue(String s) {
        // The digest comes only from the XML signature, so this setter always throws.
        throw new IllegalArgumentException("Propriedade nao deve ser setada por aqui");
    }

    @Override
    public String getXmlContingenciaString() {
        // For normal emission the contingency XML is rendered with tpEmis 2. Any other emission
        // type is rendered with its own tpEmis.
        if (getTipoEmissao() == TIPO_EMISSAO.SEFAZ_NORMAL) {
            // Eh o mesmo de contingencia fiscal
            return getXml(TNFe.InfNFe.Ide.TpEmis.X_2);
        } else {
            return getXml(this.tNFe.getInfNFe().getIde().getTpEmis());
        }
    }

    @Override
    public String getXmlNormalString() {
        // Only tpEmis 1 and 3 are kept. For example, a note stored with tpEmis 2 is rendered with
        // 1, while one stored with 3 is rendered unchanged. The stored value itself is not
        // changed.
        TNFe.InfNFe.Ide.TpEmis.Enum tp = this.tNFe.getInfNFe().getIde().getTpEmis();
        // Se nao for um dos tipos suportados, usar emissao normal
        if (tp != TNFe.InfNFe.Ide.TpEmis.X_1 && tp != TNFe.InfNFe.Ide.TpEmis.X_3) {
            tp = TNFe.InfNFe.Ide.TpEmis.X_1;
        }

        return getXml(tp);
    }

    /**
     * Gera o xml com o tpEmis informado, restaurando o tpEmis original em seguida
     */
    private String getXml(TNFe.InfNFe.Ide.TpEmis.Enum pTpEmis) {
        // The override is applied to the live tree between the two setTpEmis calls, so calls on
        // the same instance must not overlap.
        TNFe.InfNFe.Ide ide = this.tNFe.getInfNFe().getIde();
        TNFe.InfNFe.Ide.TpEmis.Enum tpEmis = ide.getTpEmis();

        ide.setTpEmis(pTpEmis);
        String xml = XmlBeanUtil.xmlText(nfeDoc);
        ide.setTpEmis(tpEmis); // Restore

        return xml;
    }

    @Override
    public TIPO_EMISSAO getTipoEmissao() {
        // Each level is null-checked, so a wrapper without a document logs an error and returns
        // null instead of throwing. The mapping also depends on the model passed to the
        // constructor.
        if (this.tNFe != null && this.tNFe.getInfNFe() != null && this.tNFe.getInfNFe().getIde() != null && this.tNFe.getInfNFe().getIde().getTpEmis() != null) {
            return TIPO_EMISSAO.fromValue(this.tNFe.getInfNFe().getIde().getTpEmis().toString(), getModelo());
        } else {
            log.error("Nao foi possivel obter o tipo de emissao da entidade: " + this.getId());
            return null;
        }
    }

    @Override
    public void setTipoEmissao(TIPO_EMISSAO te) {
        // te must not be null; its value string is mapped to the schema enum.
        this.tNFe.getInfNFe().getIde().setTpEmis(TNFe.InfNFe.Ide.TpEmis.Enum.forString(te.getValueString()));
    }

    @Override
    public NFeDocument getXmlObject() {
        // Returns the live document, not a copy, so changes made by callers affect this wrapper.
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
        return XmlBeanUtil.getEnderecoUmaLinha(this.tNFe.getInfNFe().getDest().getEnderDest());
    }

    @Override
    public String getTelefoneDest() {
        TEndereco ender = this.tNFe.getInfNFe().getDest().getEnderDest();

        // fone is optional in the address, so an absent phone is reported as null.
        if (!ender.isSetFone()) {
            return null;
        } else {
            return ender.getFone();
        }
    }

    @Override
    public boolean isValid() {
        // Checks only that a document is present; no schema validation happens here.
        if (this.tNFe == null || this.nfeDoc == null) {
            return false;
        }

        return true;
    }

    @Override
    public String getInscricaoEstadualEmit() {
        return  this.tNFe.getInfNFe().getEmit().getIE();
    }

    @Override
    public String getValorIcms() {
        // Totals are returned as the decimal text from the XML. Only getValorTotal converts, and
        // Double.valueOf throws when vNF is missing or malformed.
        return this.tNFe.getInfNFe().getTotal().getICMSTot().getVICMS();
    }

    @Override
    public String getValorIcmsST() {
        return this.tNFe.getInfNFe().getTotal().getICMSTot().getVST();
    }

    @Override
    public Double getValorTotal() {
        return Double.valueOf(this.tNFe.getInfNFe().getTotal().getICMSTot().getVNF());
    }

    @Override
    @Deprecated
    public String getValorTotalNF() {
        return this.tNFe.getInfNFe().getTotal().getICMSTot().getVNF();
    }


    @Override
    public String getObsCont(String xCampo) {
        // Returns the text of the first obsCont whose xCampo matches ignoring case; for example, a
        // lookup for 'pedido' matches a field named 'PEDIDO'. Gives null when infAdic is absent or
        // nothing matches.
        if (this.tNFe.getInfNFe().isSetInfAdic()) {
            TNFe.InfNFe.InfAdic adic = this.tNFe.getInfNFe().getInfAdic();

            if (adic.getObsContArray() != null && adic.getObsContArray().length > 0) {
                for(TNFe.InfNFe.InfAdic.ObsCont obs : adic.getObsContArray()) {
                    if (obs.getXCampo().equalsIgnoreCase(xCampo)) {
                        String xTexto;
                        xTexto = obs.getXTexto();
                        return xTexto;
                    }
                }
            }
        }

        return null;
    }

    @Override
    public List<Map<String, String>> getObsContList() {
        // Each observation becomes its own single-entry map, so repeated field names are all kept,
        // in document order. The list is empty, never null, when there are none.
        List<Map<String, String>> lista = new ArrayList<>();

        if (this.tNFe.getInfNFe().isSetInfAdic()) {
            TNFe.InfNFe.InfAdic adic = this.tNFe.getInfNFe().getInfAdic();

            if (adic.getObsContArray() != null && adic.getObsContArray().length > 0) {
                for(TNFe.InfNFe.InfAdic.ObsCont obs : adic.getObsContArray()) {
                    Map<String, String> map = new HashMap<>();
                    map.put(obs.getXCampo(), obs.getXTexto());

                    lista.add(map);
                }
            }
        }

        return lista;
    }


    @Override
    public List<UCpfCnpj> getCnpjDestinatariosEmail() {
        // Collects up to two documents. First comes the destination, preferring a 14-character
        // CNPJ and otherwise its CPF. Then comes the carrier.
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
        // The carrier is added when it has a valid CNPJ different from the emitter's unmasked
        // CNPJ, or otherwise a valid CPF. A carrier whose CNPJ equals the emitter's falls through
        // to the CPF check.
        if (transp.isSetTransporta()) {
            if (transp.getTransporta().isSetCNPJ() &&
                    UCpfCnpj.isValidCNPJ(transp.getTransporta().getCNPJ()) &&
                    !transp.getTransporta().getCNPJ().equals(this.getCnpjEmit().getNoMask())) {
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
        // Municipality codes are stored as text; parseInt throws NumberFormatException on a
        // missing or non-numeric value.
        return Integer.parseInt(this.tNFe.getInfNFe().getDest().getEnderDest().getCMun());
    }

    @Override
    public Integer getCodigoMunicipioFG() {
        return Integer.parseInt(this.tNFe.getInfNFe().getIde().getCMunFG());
    }

    @Override
    public Integer getFinalidade() {
        // finNFe and indPag are schema enums whose string form is parsed back into a number.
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

    /**
     * Reads the same element as getIeDest.
     */
    public String getInscricaoEstadualDest() {
        return this.tNFe.getInfNFe().getDest().getIE();
    }


    @Override
    public String montarXmlLote(Long idLote) {
        // Wraps the note in an enviNFe batch that carries the given lot id and the note's own
        // version.
        EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviNFeDocument.type));
        TEnviNFe envi = enviDoc.addNewEnviNFe();
        envi.setVersao(this.getVersao());
        envi.setIdLote(idLote.toString());
        envi.setNFeArray(new TNFe[] { this.nfeDoc.getNFe() });

        // Any bare <NFe> opening tag in the output gets the NF-e namespace declared on it by text
        // replacement. A tag already carrying attributes is not matched and stays as it is.
        String xml = XmlBeanUtil.xmlText(enviDoc).replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

        /*
         *  Remove os brancos no inicio e no fim do conteudo da TAG <xJust></xJust>
         */
        if(this.getTipoEmissao() != TIPO_EMISSAO.SEFAZ_NORMAL) {
            // replaceFirst acts on the first xJust only. For example, '<xJust>\n  motivo
            // \n</xJust>' becomes '<xJust>motivo</xJust>'.
            xml = xml.replaceFirst("<xJust>[\\r\\n \\t]+", "<xJust>");
            xml = xml.replaceFirst("[\\r\\n \\t]+</xJust>", "</xJust>");
        }
        return xml;
    }


    @Override
    public String montarXmlLote(Long idLote, boolean sincrono) {
        // Builds the enviNFe batch in the same steps as montarXmlLote(Long), including the
        // namespace injection and the xJust trimming.
        EnviNFeDocument enviDoc = EnviNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(EnviNFeDocument.type));
        TEnviNFe envi = enviDoc.addNewEnviNFe();
        envi.setVersao(this.getVersao());
        envi.setIdLote(idLote.toString());
        envi.setNFeArray(new TNFe[] { this.nfeDoc.getNFe() });

        String xml = XmlBeanUtil.xmlText(enviDoc).replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

        /*
         *  Remove os brancos no inicio e no fim do conteudo da TAG <xJust></xJust>
         */
        if(this.getTipoEmissao() != TIPO_EMISSAO.SEFAZ_NORMAL) {
            xml = xml.replaceFirst("<xJust>[\\r\\n \\t]+", "<xJust>");
            xml = xml.replaceFirst("[\\r\\n \\t]+</xJust>", "</xJust>");
        }
        return xml;
    }

    /**
     * Assembles a batch result response from stored state. Lot status, receipt number and times
     * come from the current lot of eme, and the note's protocol fields from the lot-message link.
     * eme and its current lot must be non-null. Optional values such as return codes, receipt
     * number, processing time and protocol number are written only when present.
     */
    private RetConsReciNFeDocument montarRetConsReci() {
        RetConsReciNFeDocument retDoc = RetConsReciNFeDocument.Factory.newInstance(new XmlOptions().setDocumentType(RetConsReciNFeDocument.type));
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
        ret.setTpAmb(XmlBeanUtil.getAmbienteNfe2(this.eme.getAmbiente()));
        ret.setVerAplic(elote.getVersaoAplicativoSefaz());
        ret.setVersao(this.eme.getVersao());

        // Exactly one protNFe is added, which montarProc later takes at index 0.
        TProtNFe prot = ret.addNewProtNFe();
        prot.setVersao(this.eme.getVersao());

        TProtNFe.InfProt inf = prot.addNewInfProt();
        inf.setChNFe(this.eme.getChaveAcessoString());

        if (lme.getRetornoProcessamentoSefaz() != null) {
            inf.setCStat(lme.getRetornoProcessamentoSefaz().getCodigoString());
            inf.setXMotivo(lme.getRetornoProcessamentoSefaz().getDescricao());
        }

        if (elote.getDataHoraProcessamento() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(elote.getDataHoraProcessamento());
            inf.setDhRecbto(cal);
        }

        // digVal is the digest string held by eme, converted back into bytes.
        inf.setDigVal(XmlBeanUtil.getBytesDigestValue(this.eme.getDigestValue()));

        if (lme.getNProtAutorizacao() != null) {
            // The infProt Id is 'ID' followed by the authorization protocol number; for example,
            // protocol 123 gives Id 'ID123'.
            inf.setId("ID" + lme.getNProtAutorizacao().toString());
            inf.setNProt(lme.getNProtAutorizacao().toString());
        }

        inf.setTpAmb(TAmb.Enum.forString(this.eme.getAmbiente().getValueString()));
        inf.setVerAplic(elote.getVersaoAplicativoSefaz());

        return retDoc;
    }

    private NfeProcDocument montarProcNfe(TProtNFe protnfe) {

        // verAplic eh obrigatorio no proc; usa um valor padrao quando vier em branco
        if (StringUtils.isBlank(protnfe.getInfProt().getVerAplic())) {
            protnfe.getInfProt().setVerAplic("1");
        }

        NfeProcDocument procDoc = NfeProcDocument.Factory.newInstance();
        TNfeProc proc = procDoc.addNewNfeProc();
        // The proc version follows infNFe's version, and the note is embedded together with the
        // given protocol.
        proc.setVersao(this.tNFe.getInfNFe().getVersao());
        proc.setNFe(this.tNFe);
        proc.setProtNFe(protnfe);

        return procDoc;
    }


    @Override
    public XmlObject montarProc() {
        // Builds a full response only to take its single protocol, then pairs that protocol with
        // the note. Protocol values missing from eme's lot stay unset in the result.
        RetConsReciNFeDocument ret = montarRetConsReci();
        return montarProcNfe(ret.getRetConsReciNFe().getProtNFeArray(0));

    }

    @Override
    public String montarProcString() {
        // Rebuilds the proc on every call, so the text reflects the current state of the note and
        // of eme.
        return XmlBeanUtil.procToString(montarProc());
    }

    @Override
    public String getJustificativa() {
        return this.tNFe.getInfNFe().getIde().getXJust();
    }

    @Override
    public void setJustificativa(String justificativa) {
        // Blank text removes xJust instead of writing an empty element; for example, '  ' unsets
        // it.
        if(StringUtils.isNotBlank(justificativa)) {
            this.tNFe.getInfNFe().getIde().setXJust(justificativa);
        } else {
            if (this.tNFe.getInfNFe().getIde().isSetXJust()) {
                this.tNFe.getInfNFe().getIde().unsetXJust();
            }
        }
    }

    @Override
    public Date getDataHoraEntradaContingencia() {
        String dh = this.tNFe.getInfNFe().getIde().getDhCont();

        // A blank or absent dhCont gives null instead of a parse error.
        if (StringUtils.isBlank(dh)) {
            return null;
        }

        return Data.toDate(dh, "yyyy-MM-dd'T'HH:mm:ss");
    }

    @Override
    public void setDataHoraEntradaContingencia(Date dh) {
        // Null removes dhCont. Otherwise it is written as a local date-time without offset, in the
        // pattern the getter parses.
        if (dh != null) {
            this.tNFe.getInfNFe().getIde().setDhCont(Data.formatar(dh, "yyyy-MM-dd'T'HH:mm:ss"));
        } else {
            if (this.tNFe.getInfNFe().getIde().isSetDhCont()) {
                this.tNFe.getInfNFe().getIde().unsetDhCont();
            }
        }
    }

    @Override
    public ELotePojo montarLoteFromProc(String xml) throws ValidacaoException {
        NfeProcDocument proc;
        try {
            proc = NfeProcDocument.Factory.parse(xml, new XmlOptions().setDocumentType(NfeProcDocument.type));
        } catch (XmlException e1) {
            throw new RuntimeException("Erro inesperado: " + e1.getMessage(), e1);
        }

        TNFe tnfe = proc.getNfeProc().getNFe();

        ELoteNFe elote = new ELoteNFe(this.getModelo());
        // montar runs before the message list is read, and the first entry of that list is then
        // used.
        elote.montar();

        List<ENFeLoteNFePojo> lmes = elote.getListLoteMensagemEletronica();
        // The ERP lot id is fixed at 1 for lots built from a proc.
        elote.setIdLoteERP(1L);
        ENFeLoteNFePojo lme = lmes.get(0);

        EMensagemEletronicaPojo eme = lme.getMensagemEletronica();
        eme.setXmlObject(tnfe);
        eme.ligarAoXml(true);

        // Without a destination email, the custom content is set to an empty string instead of
        // being left unset.
        if (tnfe.getInfNFe().getDest() != null &&
                tnfe.getInfNFe().getDest().getEmail() != null) {
            EConteudoCustomizado custom = new EConteudoCustomizado();
            custom.addEmail(tnfe.getInfNFe().getDest().getEmail());
            eme.setXmlConteudoCustomizado(custom.getXmlConteudoCustomizado());
        } else {
            eme.setXmlConteudoCustomizado("");
        }

        TProtNFe.InfProt infProt = proc.getNfeProc().getProtNFe().getInfProt();

        // cStat is parsed as an integer; a missing or non-numeric value throws
        // NumberFormatException.
        lme.setCodigoRetornoProcessamentoSefaz(Integer.parseInt(infProt.getCStat()));
        elote.setVersaoAplicativoSefaz(infProt.getVerAplic());

        Mensagem cstat = lme.getRetornoProcessamentoSefaz();
        // Only authorized and denied notes can be imported; for example, a rejected note raises
        // ValidacaoException carrying its key and the status description.
        if (!cstat.isAutorizacaoHomologada() && !cstat.isUsoDenegado()) {
            String msg = String.format("O documento '%s' esta com status diferente de autorizado ou denegado: %s", eme.getChaveAcessoString(), cstat.getDescricao());
            throw new ValidacaoException(msg);
        }

        // The protocol number goes to the authorization field or the denial field according to the
        // status, and a denial also updates the message status. A missing nProt is only logged.
        if (infProt.isSetNProt()) {
            if (cstat.isAutorizacaoHomologada()) {
                lme.setNProtAutorizacao(Long.parseLong(infProt.getNProt()));
            } else if (cstat.isUsoDenegado()) {
                lme.setNProtDenegacao(Long.parseLong(infProt.getNProt()));

                lme.atualizarStatusOnDenegacao();
            }
        } else {
            log.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
        }

        // All five lot timestamps take dhRecbto, the single time read from the proc. A missing
        // dhRecbto throws NullPointerException.
        Date time = infProt.getDhRecbto().getTime();
        elote.setDataHoraEnvio(time);
        elote.setDataHoraProcessamento(time);
        elote.setDataHoraProcessamentoLocal(time);
        elote.setDataHoraRecibo(time);
        elote.setDataHoraReciboLocal(time);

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
        if (cstat != null && cstat.isCancelamentoHomologado()) {
            if (infCanc.isSetNProt()) {
                lme.setNProtCancelamento(Long.parseLong(infCanc.getNProt()));
            } else {
                log.warn("O numero do protocolo da ME nao veio no proc: " + eme.getChaveAcessoString());
            }

            // The cancellation send date and the cancellation date both take dhRecbto.
            Date time = infCanc.getDhRecbto().getTime();
            lme.setDataEnvioCancelamento(time);
            lme.setDataCancelamento(time);

            lme.setXmlCancelamentoString(xml);

            eme.setXmlConteudoCustomizado("");
            eme.setTipoConteudoCustomizado("tpcustom-nfe-sefaz");

            return elote;
        } else {
            String msg = String.format("O documento '%s' esta com status diferente de cancelamento homologado: %s", eme.getChaveAcessoString(), (cstat != null ? cstat.getDescricao() : null));
            throw new ValidacaoException(msg);
        }
    }

    @Override
    public String getEmailDest() {
        return this.tNFe.getInfNFe().getDest().getEmail();
    }

    @Override
    public String getRazaoSocialTransp() {
        // A note without a carrier gives null.
        TNFe.InfNFe.Transp.Transporta transporta = this.tNFe.getInfNFe().getTransp().getTransporta();
        if (transporta == null) {
            return null;
        }

        return transporta.getXNome();
    }

    @Override
    public UCpfCnpj getCpfCnpjTransp() {
        // Gives null without a carrier. Otherwise the CNPJ is preferred over the CPF, and the
        // trimmed value is kept only when it has 14 or 11 characters.
        TNFe.InfNFe.Transp.Transporta transporta = this.tNFe.getInfNFe().getTransp().getTransporta();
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

        // CNPJ tem 14 digitos e CPF tem 11
        return ((!StringUtils.isBlank(cnpj) && (cnpj.trim().length() == 14 || cnpj.trim().length() == 11)) ? new UCpfCnpj(cnpj.trim()) : null);
    }

    @Override
    public Set<String> getChavesAcessoNFesReferenciadas() {
        Set<String> chavesAcessoNFesRelacionadas = new HashSet<>();
        // An empty array gives an empty set, never null. References that carry no refNFe add null
        // to the set.
        for (TNFe.InfNFe.Ide.NFref ref : this.tNFe.getInfNFe().getIde().getNFrefArray()) {
            chavesAcessoNFesRelacionadas.add(ref.getRefNFe());
        }

        return chavesAcessoNFesRelacionadas;
    }

    @Override
    public String getXPed() {
        // compra is optional, so a note without it gives null.
        TNFe.InfNFe.Compra compra = this.tNFe.getInfNFe().getCompra();
        if (compra != null) {
            return compra.getXPed();
        }

        return null;
    }

    @Override
    public String getTimeDataEmissaoString() {
        // Passes the raw dEmi text and the emitter UF to Timezone.getTimezone; an emitter address
        // without UF makes getUFEmitente throw.
        return Timezone.getTimezone(getDataEmissaoString(), getUFEmitente());
    }

    @Override
    public List<Duplicata> getDuplicatas() {
        // Each dup becomes a Duplicata with its number, its due date and its value parsed as a
        // double; for example, vDup '150.00' gives 150.0. No cobr or no dups gives an immutable
        // empty list, while a populated result is a mutable ArrayList.
        TNFe.InfNFe.Cobr cobr = this.tNFe.getInfNFe().getCobr();
        if (cobr != null && cobr.getDupArray() != null && cobr.getDupArray().length > 0) {
            List<Duplicata> duplicatas = new ArrayList<>();
            Arrays.asList(cobr.getDupArray())
                    .forEach(d -> duplicatas.add(new Duplicata(d.getNDup(), Data.asDate(d.getDVenc()), Double.parseDouble(d.getVDup()))));
            return duplicatas;
        }

        return Collections.emptyList();
    }

}
