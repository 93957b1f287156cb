/*
 * Embeddable value holding the EPEC event data of an NF-e: issuing state, issue time, document
 * type, the emitter's and recipient's identification, and totals. It is filled either from a
 * MensagemEletronicaXmlNfe through the second constructor, or left empty and then filled through
 * the setters. Persistence follows the getters' annotations. The two UF fields are marked
 * transient and are stored instead as integer codes through the matching Int getter and setter
 * pairs.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.me.entidade.MensagemEletronicaXmlNfe;
import br.com.zenmeren.util.Numero;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import org.apache.commons.lang3.StringUtils;

@Embeddable
public class EEventoNFeEPEC implements Serializable {

    private static final long serialVersionUID = 2811997788641335666L;

    private UF orgaoAutor;
    private Date dhEmi;
    private Integer tpNF;
    private String ieEmit;
    private UF ufDest;
    private UCpfCnpj cpfCnpjDest;
    private String idEstrangeiroDest;
    private String ieDest;
    private String valorNF;
    private String valorICMS;
    private String valorICMSST;
    
    private String timezoneDhEmi;

    public EEventoNFeEPEC() {
    }
    
    /**
     * Copies each value from the NF-e message. The recipient document is looked up as CNPJ first
     * and as CPF only when the CNPJ is null, so a message with both keeps the CNPJ.
     */
    public EEventoNFeEPEC(MensagemEletronicaXmlNfe xmlNfe) {
        setOrgaoAutor(xmlNfe.getUFEmitente());
        setDhEmi(xmlNfe.getDataEmissao());
        setTpNF(xmlNfe.getTpNF());
        setUfDest(xmlNfe.getUfDestinatario());
        setIeEmit(xmlNfe.getInscricaoEstadualEmit());
        
        // Destinatario sem CNPJ nem CPF e tratado como estrangeiro
        UCpfCnpj docDest = xmlNfe.getCnpjDest();
        if(docDest == null)
            docDest = xmlNfe.getCpfDest();
        if(docDest == null)
            setIdEstrangeiroDest("");
        else
            setCpfCnpjDest(docDest);
        
        setIeDest(xmlNfe.getIeDest());
        // Only the total goes through Numero.formatarSemMilharComPonto, with 2 as its second
        // argument. The ICMS and ICMS ST values are stored exactly as the message returns them.
        setValorNF(Numero.formatarSemMilharComPonto(xmlNfe.getValorTotal(), 2));
        setValorICMS(xmlNfe.getValorIcms());
        setValorICMSST(xmlNfe.getValorIcmsST());
    }

    /**
     * This getter is not mapped itself. The column holds the number given by getOrgaoAutorInt, and
     * loading goes back through setOrgaoAutorInt.
     */
    @Transient
    public UF getOrgaoAutor() {
        return orgaoAutor;
    }
    
    @Column(name = "cod_orgao_autor", nullable = false)
    public Integer getOrgaoAutorInt() {
        // A null UF gives null rather than a code.
        return getOrgaoAutor() != null ? Integer.valueOf(getOrgaoAutor().getCodIbge()) : null;
    }

    public void setOrgaoAutor(UF orgaoAutor) {
        this.orgaoAutor = orgaoAutor;
    }
    
    /**
     * Turns a stored code back into a UF with UF.fromCodigo and keeps null as null. Together with
     * getOrgaoAutorInt it forms the persisted round trip for this field.
     */
    public void setOrgaoAutorInt(Integer orgaoAutorInt) {
        setOrgaoAutor(orgaoAutorInt != null ? UF.fromCodigo(orgaoAutorInt) : null);
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "data_emissao_doc_fiscal", nullable = false)
    public Date getDhEmi() {
        return dhEmi;
    }

    public void setDhEmi(Date dhEmi) {
        this.dhEmi = dhEmi;
    }

    @Column(name = "tipo_documento_fiscal", nullable = false)
    public Integer getTpNF() {
        return tpNF;
    }

    public void setTpNF(Integer tpNF) {
        this.tpNF = tpNF;
    }

    @Column(name = "ie_emitente", nullable = false)
    public String getIeEmit() {
        return ieEmit;
    }

    public void setIeEmit(String ieEmit) {
        this.ieEmit = ieEmit;
    }

    /**
     * Mapped the same way as orgaoAutor: the code is stored through getUfDestInt and restored
     * through setUfDestInt.
     */
    @Transient
    public UF getUfDest() {
        return ufDest;
    }
    
    @Column(name = "uf_dest", nullable = false)
    public Integer getUfDestInt() {
        return getUfDest() != null ? Integer.valueOf(getUfDest().getCodIbge()) : null;
    }

    public void setUfDest(UF ufDest) {
        this.ufDest = ufDest;
    }
    
    public void setUfDestInt(Integer ufDestInt) {
        setUfDest(ufDestInt != null ? UF.fromCodigo(ufDestInt) : null);
    }

    
    public UCpfCnpj getCpfCnpjDest() {
        return cpfCnpjDest;
    }

    public void setCpfCnpjDest(UCpfCnpj cpfCnpjDest) {
        this.cpfCnpjDest = cpfCnpjDest;
    }
    
    public String getIdEstrangeiroDest() {
        return idEstrangeiroDest;
    }
    
    public void setIdEstrangeiroDest(String idEstrangeiroDest) {
        this.idEstrangeiroDest = idEstrangeiroDest;
    }

    public String getIeDest() {
        return ieDest;
    }

    /**
     * The check ignores case, so ISENTO or Isento is skipped too, and the field then keeps
     * whatever it held before, which is null on a new object. A null argument fails the equality
     * test and is stored.
     */
    public void setIeDest(String ieDest) {
        // IE "isento" nao e armazenada
        if(!StringUtils.equalsIgnoreCase(ieDest, "isento"))
            this.ieDest = ieDest;
    }

    public String getValorNF() {
        return valorNF;
    }

    public void setValorNF(String valorNF) {
        this.valorNF = valorNF;
    }

    public String getValorICMS() {
        return valorICMS;
    }

    public void setValorICMS(String valorICMS) {
        this.valorICMS = valorICMS;
    }

    public String getValorICMSST() {
        return valorICMSST;
    }

    public void setValorICMSST(String valorICMSST) {
        this.valorICMSST = valorICMSST;
    }

    public String getTimezoneDhEmi() {
        return timezoneDhEmi;
    }
    
    public void setTimezoneDhEmi(String timezoneDhEmi) {
        this.timezoneDhEmi = timezoneDhEmi;
    }
}
