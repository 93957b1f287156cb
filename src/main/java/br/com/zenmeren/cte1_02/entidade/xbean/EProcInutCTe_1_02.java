/*
 * Wraps a CT-e disablement process document behind ProcInut and caches the infInut block of the
 * response. Getters read from that block and setCStat writes into it. getXmlProc serializes the
 * whole document, so a status set before serializing appears in the output.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.cte.ProcInutCTeDocument;
import br.inf.portalfiscal.cte.TProcInutCTe;
import br.inf.portalfiscal.cte.TRetInutCTe;

import java.util.Date;

import org.apache.xmlbeans.XmlException;

@Deprecated
public class EProcInutCTe_1_02 implements ProcInut {

    private TProcInutCTe tproc;
    private ProcInutCTeDocument doc;
    private TRetInutCTe.InfInut infInut;

    public EProcInutCTe_1_02(String xmlInput) throws XmlException {
        this(ProcInutCTeDocument.Factory.parse(xmlInput));
    }

    public EProcInutCTe_1_02(TProcInutCTe tproc) {
        this.tproc = tproc;
        this.doc = ProcInutCTeDocument.Factory.newInstance();
        this.doc.setProcInutCTe(this.tproc);
        // XMLBeans copies the element into the document when it is set, so the field is re-read
        // from the document. infInut then points into the same XML that getXmlProc writes out.
        this.tproc = this.doc.getProcInutCTe();
        this.infInut = this.tproc.getRetInutCTe().getInfInut();
    }

    public EProcInutCTe_1_02(ProcInutCTeDocument doc) {
        this.doc = doc;
        this.tproc = doc.getProcInutCTe();
        this.infInut = tproc.getRetInutCTe().getInfInut();
    }

    @Override
    public Mensagem getCStat() {
        if (infInut != null) {
            // The status code is resolved against the CT-e message table; a missing infInut yields
            // null.
            return MensagemBuilder.mensagem(infInut.getCStat(), MODELO_ME.CTE);
        } else {
            return null;
        }
    }

    @Override
    public void setCStat(String cStat) {
        infInut.setCStat(cStat);
    }

    @Override
    public Date getDhRecbto() {
        return infInut.isSetDhRecbto() ? infInut.getDhRecbto().getTime() : null;
    }

    @Override
    public Long getNProt() {
        // Returns null when the nProt element is absent; otherwise the text is parsed as a Long.
        return infInut.isSetNProt() ? Long.parseLong(infInut.getNProt()) : null;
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
        return XmlBeanUtil.xmlText(doc);
    }
}
