/*
 * Wraps a version 4.00 NF-e number-voiding process document (procInutNFe) and exposes the fields
 * of its infInut return block through ProcInut. Each constructor ends with doc, tproc and infInut
 * pointing into one tree. As a result, setCStat changes what getXmlProc serializes.
 */
package br.com.zenmeren.nfe4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.entidade.ProcInut;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.inf.portalfiscal.nfe4_00.ProcInutNFeDocument;
import br.inf.portalfiscal.nfe4_00.TProcInutNFe;
import br.inf.portalfiscal.nfe4_00.TRetInutNFe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcInutNFe_4_00 implements ProcInut {

    private TProcInutNFe tproc;
    private ProcInutNFeDocument doc;
    private TRetInutNFe.InfInut infInut;

    public EProcInutNFe_4_00(String xml) throws XmlException {
        // Parses with the document type fixed to ProcInutNFeDocument and hands off to the document
        // constructor; an XmlException propagates to the caller.
        this(ProcInutNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(ProcInutNFeDocument.type)));
    }

    public EProcInutNFe_4_00(TProcInutNFe tproc) {
        this.tproc = tproc;
        doc = ProcInutNFeDocument.Factory.newInstance();
        doc.setProcInutNFe(tproc);
        // Reassigns tproc to the element held by doc, so infInut and later edits refer to the tree
        // that getXmlProc writes out.
        this.tproc = doc.getProcInutNFe();
        infInut = this.tproc.getRetInutNFe().getInfInut();
    }

    public EProcInutNFe_4_00(ProcInutNFeDocument doc) {
        this.doc = doc;
        tproc = doc.getProcInutNFe();
        infInut = tproc.getRetInutNFe().getInfInut();
    }

    @Override
    public Mensagem getCStat() {
        return MensagemBuilder.mensagem(infInut.getCStat(), MODELO_ME.NFE);
    }

    @Override
    public void setCStat(String cStat) {
        infInut.setCStat(cStat);
    }

    @Override
    public Date getDhRecbto() {
        // Null when infInut or its dhRecbto is missing.
        return (infInut != null) && (infInut.getDhRecbto() != null) ? Data.parseDataXml(infInut.getDhRecbto()) : null;
    }

    @Override
    public Long getNProt() {
        // A blank or missing nProt gives null; a non-numeric one throws NumberFormatException.
        if (StringUtils.isNotBlank(infInut.getNProt())) {
            return Long.parseLong(infInut.getNProt());
        } else {
            return null;
        }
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
