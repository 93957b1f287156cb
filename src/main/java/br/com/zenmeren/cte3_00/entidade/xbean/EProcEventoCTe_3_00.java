/*
 * Wraps a processed CT-e event (procEventoCTe) as a ProcEventoDFe, drawing on two parts of it: the
 * infEvento of the event as sent, and the infEvento of the reply in retEventoCTe. The constructor
 * resolves both parts and builds the access key from the sent event's chCTe. Most getters then
 * prefer the reply and fall back to the sent event; the environment is the exception and prefers
 * the sent event. The model taken from the access key feeds both the status message and the
 * event-type lookup.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.me.entidade.evento.ProcEventoDFe;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte3_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte3_00.TEvento;
import br.inf.portalfiscal.cte3_00.TRetEvento;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcEventoCTe_3_00 implements ProcEventoDFe{

    private final ProcEventoCTeDocument procEventDoc;
    private final TRetEvento.InfEvento infEventoRet;
    private final TEvento.InfEvento infEvento;
    private IChaveAcesso chaveAcesso;
    
    public EProcEventoCTe_3_00(String xml) throws XmlException {
    	// The document-type option makes the parser read the text as procEventoCTe. An
    	// XmlException goes to the caller.
    	this(ProcEventoCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(ProcEventoCTeDocument.type)));
    }

    public EProcEventoCTe_3_00(ProcEventoCTeDocument procEventDoc) {
        this.procEventDoc = procEventDoc;
        this.infEventoRet = procEventDoc.getProcEventoCTe().getRetEventoCTe().getInfEvento();
        this.infEvento = procEventDoc.getProcEventoCTe().getEventoCTe().getInfEvento();
        this.chaveAcesso = new ChaveAcesso(infEvento.getChCTe());
    }
    
    @Override
    public UCpfCnpj getDocEmissor() {
        // Only the CNPJ is read, and a blank or missing CNPJ gives null.
        return StringUtils.isNotBlank(infEvento.getCNPJ()) ?  new UCpfCnpj(infEvento.getCNPJ()):null;
    }

    @Override
    public IChaveAcesso getChaveAcesso() {
        return this.chaveAcesso;
    }

    @Override
    public MODELO_ME getModelo() {
        // The model comes from the access key, with CTE as the fallback when the key is null.
        return (this.getChaveAcesso() != null)? this.getChaveAcesso().getModelo() : MODELO_ME.CTE;
    }
    
    @Override
    public Mensagem getCStat() {
        // The status code and the reply's reason go into the message together. Without a cStat,
        // this returns null.
        if (infEventoRet.getCStat() != null) return MensagemBuilder.mensagem(infEventoRet.getCStat(), infEventoRet.getXMotivo(), this.getModelo());
        return null;
    }

    @Override
    public UF getCOrgao() {
        // cOrgao is turned into text and then looked up as a UF code.
        return UF.fromCodigo(infEvento.getCOrgao().toString());
    }

    @Override
    public Date getDhEvento() {
        return (infEvento != null)? Data.asDate(infEvento.getDhEvento()) : null;
    }
    
    @Override
    public Date getDhRegEvento() {
        // Parses whichever string getDhRegEventoString chooses, so when the reply has no
        // registration time this gives the event time.
        return Data.parseDataXml(this.getDhRegEventoString());
    }

    @Override
    public String getDhRegEventoString() {
        // Falls back to the sent event's dhEvento when the reply has no dhRegEvento.
        return (infEventoRet.getDhRegEvento() != null)? infEventoRet.getDhRegEvento() : infEvento.getDhEvento();
    }

    @Override
    public TIPO_EVENTO_DFE getTpEvento() {
        // The reply's tpEvento is used first, and the sent event's only when the reply has none.
        // Both are resolved against the current model.
        if (infEventoRet != null && infEventoRet.getTpEvento() != null) return TIPO_EVENTO_DFE.fromId(this.getModelo(), infEventoRet.getTpEvento());
        else if (infEvento != null && infEvento.getTpEvento() != null) return TIPO_EVENTO_DFE.fromId(this.getModelo(), infEvento.getTpEvento());
        return null;
    }

    @Override
    public Integer getNSeqEvento() {
        // Uses the same order as the event type. The text is parsed with Integer.parseInt, so "1"
        // gives 1, and non-numeric text throws NumberFormatException.
        if (infEventoRet != null && infEventoRet.getNSeqEvento() != null) return Integer.parseInt(infEventoRet.getNSeqEvento());
        else if (infEvento != null && infEvento.getNSeqEvento() != null) return Integer.parseInt(infEvento.getNSeqEvento());
        return null;
    }

    @Override
    public Long getNProt() {
        // The protocol number exists only in the reply, so there is no fallback here.
        if (infEventoRet != null && infEventoRet.getNProt() != null) return Long.parseLong(infEventoRet.getNProt());
        return null;
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        // The order is reversed here: the sent event's tpAmb comes first, and the reply's is used
        // only when it is missing.
        if (infEvento != null && infEvento.getTpAmb() != null) return TIPO_AMBIENTE.fromValue(infEvento.getTpAmb().intValue());
        else if (infEventoRet != null && infEventoRet.getTpAmb() != null) return TIPO_AMBIENTE.fromValue(infEventoRet.getTpAmb().intValue());
        return null;
    }
    
    @Override
    public String getVerAplic() {
        return (infEventoRet != null)? infEventoRet.getVerAplic() : null;
    }
    
    @Override
    public String getXMotivo() {
        // Joins xEvento and xMotivo as "xEvento: xMotivo". With only xMotivo the result starts
        // with ": ". With neither the result is empty, never null.
        StringBuilder builder = new StringBuilder();
        if (infEventoRet != null) {
            if (infEventoRet.getXEvento() != null) builder.append(infEventoRet.getXEvento());
            if (infEventoRet.getXMotivo() != null) builder.append(": ").append(infEventoRet.getXMotivo());
        }
        return builder.toString();
    }

    @Override
    public String getXmlProc() {
        return XmlBeanUtil.xmlText(this.procEventDoc);
    }
}
