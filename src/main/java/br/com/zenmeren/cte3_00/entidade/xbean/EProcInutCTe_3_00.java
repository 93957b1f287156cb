/*
 * Wraps a procInutCTe result as a ProcInut, reading the status, receipt time, protocol number and
 * reason from the infInut element of its retInutCTe. It accepts raw XML, a parsed document or a
 * bare TProcInutCTe. A bare TProcInutCTe is placed into a new document so that getXmlProc has a
 * whole document to serialize. setCStat writes into infInut, so a changed status shows up in later
 * getCStat calls and in the serialized XML.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.cte3_00.ProcInutCTeDocument;
import br.inf.portalfiscal.cte3_00.TProcInutCTe;
import br.inf.portalfiscal.cte3_00.TRetInutCTe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcInutCTe_3_00 implements ProcInut{ 
	
    private TProcInutCTe tproc;
    private ProcInutCTeDocument doc;
    private TRetInutCTe.InfInut infInut;
    
    public EProcInutCTe_3_00(String xml)  throws XmlException {
        // The document-type option makes the parser read the text as procInutCTe. An XmlException
        // goes to the caller.
        this(ProcInutCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(ProcInutCTeDocument.type)));
    }
    
    public EProcInutCTe_3_00(TProcInutCTe tproc) {
    	this.tproc = tproc;
    	this.doc = ProcInutCTeDocument.Factory.newInstance();
    	this.doc.setProcInutCTe(tproc);
    	// Reads tproc back from doc so that tproc, and the infInut taken from it, refer to the
    	// element held by doc. That is the element getXmlProc serializes and setCStat changes.
    	this.tproc = this.doc.getProcInutCTe();
    	this.infInut = this.tproc.getRetInutCTe().getInfInut();
    }
    
    public EProcInutCTe_3_00(ProcInutCTeDocument doc){
    	this.doc = doc;
    	this.tproc = this.doc.getProcInutCTe();
    	this.infInut = this.tproc.getRetInutCTe().getInfInut();
    }

    @Override
    public Mensagem getCStat() {
        // Only the code is passed to the message; the reason is read separately through
        // getXMotivo.
        return MensagemBuilder.mensagem(infInut.getCStat(), MODELO_ME.CTE);
    }

    @Override
    public void setCStat(String cStat) {
        infInut.setCStat(cStat);
    }

    @Override
    public Date getDhRecbto() {
        // An absent dhRecbto gives null; otherwise the value is converted with Data.asDate.
        if (infInut.getDhRecbto() != null) {
            return Data.asDate(infInut.getDhRecbto());
        }
        return null;
    }

    @Override
    public Long getNProt() {
        // A blank or missing nProt gives null instead of a parse failure. Other non-numeric text
        // still throws NumberFormatException.
        if (StringUtils.isNotBlank(infInut.getNProt())) {
            return Long.parseLong(infInut.getNProt());
        }
        return null;
    }

    @Override
    public String getVerAplic() {
        return infInut.getVerAplic();
    }

    @Override
    public String getXMotivo() {
        return infInut.getXMotivo();
    }
        
    @Override
    public String getXmlProc() {
    	return XmlBeanUtil.xmlText(this.doc);
    }

}
