/*
 * Wraps a procInutCTe document as ProcInut. Like the cancellation wrapper, it keeps the document,
 * the proc element and the retInutCTe/infInut block in fields. It also lets setCStat overwrite the
 * status inside infInut, and later getXmlProc output shows the new value. Three constructors
 * accept a string, a parsed document or a bare TProcInutCTe.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.cte1_04.ProcInutCTeDocument;
import br.inf.portalfiscal.cte1_04.TProcInutCTe;
import br.inf.portalfiscal.cte1_04.TRetInutCTe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class EProcInutCTe_1_04 implements ProcInut {

    private TProcInutCTe tproc;
    private ProcInutCTeDocument doc;
    private TRetInutCTe.InfInut infInut;

    public EProcInutCTe_1_04(String xml) throws XmlException {
        // Parses without options and delegates to the document constructor; malformed XML surfaces
        // as XmlException.
        this(ProcInutCTeDocument.Factory.parse(xml));
    }

    public EProcInutCTe_1_04(TProcInutCTe tproc) {
        this.tproc = tproc;
        this.doc = ProcInutCTeDocument.Factory.newInstance();
        this.doc.setProcInutCTe(tproc);
        // Rereads the element from the document so tproc and infInut point at what the document
        // holds; setCStat then edits the same tree that getXmlProc serializes.
        this.tproc = this.doc.getProcInutCTe();
        this.infInut = this.tproc.getRetInutCTe().getInfInut();
    }

    public EProcInutCTe_1_04(ProcInutCTeDocument doc) {
        this.doc = doc;
        this.tproc = doc.getProcInutCTe();
        this.infInut = tproc.getRetInutCTe().getInfInut();
    }

    @Override
    public Mensagem getCStat() {
        if (infInut != null) {
            return MensagemBuilder.mensagem(infInut.getCStat(), MODELO_ME.CTE);
        } else {
            return null;
        }
    }
    
    @Override
    public void setCStat(String cStat) {
        // Writes cStat into infInut in place, so later getCStat and getXmlProc calls see the new
        // code.
        this.infInut.setCStat(cStat);
    }
    
    @Override
    public Date getDhRecbto() {
        // dhRecbto is optional; a null Calendar yields null.
        if (infInut.getDhRecbto() != null) {
            return infInut.getDhRecbto().getTime();
        } else {
            return null;
        }
    }

    @Override
    public Long getNProt() {
        // isNotBlank sends null, empty and whitespace-only nProt to null; other non-numeric text
        // throws NumberFormatException.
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
        // Serializes the whole document, including any status set through setCStat.
        return XmlBeanUtil.xmlText(doc);
    }
}
