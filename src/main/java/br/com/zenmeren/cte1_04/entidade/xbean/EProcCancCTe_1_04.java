/*
 * Wraps a CT-e cancellation proc (procCancCTe) as ProcCanc. Three constructors take a string, a
 * parsed document or the bare TProcCancCTe. Each one leaves the document, the proc element and its
 * retCancCTe/infCanc block in fields. The getters read infCanc, while getXmlProc serializes the
 * document.
 */
package br.com.zenmeren.cte1_04.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.cte1_04.ProcCancCTeDocument;
import br.inf.portalfiscal.cte1_04.TProcCancCTe;
import br.inf.portalfiscal.cte1_04.TRetCancCTe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class EProcCancCTe_1_04 implements ProcCanc {

    private final TProcCancCTe tproc;
    private final ProcCancCTeDocument doc;
    private final TRetCancCTe.InfCanc infCanc;

    public EProcCancCTe_1_04(String xml) throws XmlException {
        // Parses without options and delegates to the document constructor; malformed XML surfaces
        // as XmlException.
        this(ProcCancCTeDocument.Factory.parse(xml));
    }

    public EProcCancCTe_1_04(TProcCancCTe tproc) {
        this.tproc = tproc;
        // Builds a new document around the bare element so getXmlProc has a root to serialize.
        this.doc = ProcCancCTeDocument.Factory.newInstance();
        this.doc.setProcCancCTe(tproc);
        this.infCanc = tproc.getRetCancCTe().getInfCanc();
    }

    public EProcCancCTe_1_04(ProcCancCTeDocument doc) {
        this.doc = doc;
        this.tproc = doc.getProcCancCTe();
        this.infCanc = tproc.getRetCancCTe().getInfCanc();
    }

    @Override
    public ChaveAcesso getChNFe() {
        // The key is built from chCTe as a new object on each call.
        return new ChaveAcesso(infCanc.getChCTe());
    }

    @Override
    public Mensagem getCStat() {
        if (infCanc != null) {
            return MensagemBuilder.mensagem(infCanc.getCStat(), MODELO_ME.CTE);
        } else {
            return null;
        }
    }

    @Override
    public Date getDhRecbto() {
        // dhRecbto is optional; isSetDhRecbto guards the conversion and yields null when it is
        // absent.
        return infCanc.isSetDhRecbto() ? infCanc.getDhRecbto().getTime() : null;
    }

    @Override
    public Long getNProt() {
        // isNotEmpty sends both null and an empty nProt to null; any other non-numeric text throws
        // NumberFormatException.
        return StringUtils.isNotEmpty(infCanc.getNProt()) ? Long.valueOf(Long.parseLong(infCanc.getNProt())) : null;
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        return TIPO_AMBIENTE.fromValue(infCanc.getTpAmb().intValue());
    }

    @Override
    public String getVerAplic() {
        return infCanc.getVerAplic();
    }

    @Override
    public String getXMotivo() {
        return infCanc.getXMotivo();
    }

    @Override
    public String getXmlProc() {
        return XmlBeanUtil.xmlText(doc);
    }

}
