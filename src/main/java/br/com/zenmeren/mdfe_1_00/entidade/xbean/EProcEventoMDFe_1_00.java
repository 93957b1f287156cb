/*
 * Wraps a processed MDF-e event document, which holds both the event that was sent and the
 * authority's return, and exposes its fields through ProcEventoDFe. Both constructors end in the
 * document constructor. It extracts the return's infEvento and the sent event's infEvento once,
 * and builds the access key from the event's chMDFe. Most getters prefer the return block and fall
 * back to the sent event where both carry the field. The environment is the exception: it prefers
 * the sent event. getXmlProc serializes the whole held document.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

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
import br.inf.portalfiscal.mdfe.ProcEventoMDFeDocument;
import br.inf.portalfiscal.mdfe.TEvento;
import br.inf.portalfiscal.mdfe.TRetEvento;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

public class EProcEventoMDFe_1_00 implements ProcEventoDFe {

    /**
     * Kept whole so getXmlProc can serialize it; the two infEvento fields below are read out of
     * it.
     */
    private final ProcEventoMDFeDocument procEventDoc;
    private final TRetEvento.InfEvento infEventoRet;
    private final TEvento.InfEvento infEvento;

    /**
     * Built once in the constructor from the event's chMDFe; getModelo reads the model from it.
     */
    private IChaveAcesso chaveAcesso;

    /**
     * Parses the raw XML and delegates to the document constructor; an XmlException from the parse
     * propagates to the caller.
     */
    public EProcEventoMDFe_1_00(String xml) throws XmlException {
        this(ProcEventoMDFeDocument.Factory.parse(xml));
    }

    public EProcEventoMDFe_1_00(ProcEventoMDFeDocument procEventDoc) {
        this.procEventDoc = procEventDoc;
        // The document must contain both retEventoMDFe and eventoMDFe, since both are dereferenced
        // here.
        this.infEventoRet = procEventDoc.getProcEventoMDFe().getRetEventoMDFe().getInfEvento();
        this.infEvento = procEventDoc.getProcEventoMDFe().getEventoMDFe().getInfEvento();

        this.chaveAcesso = new ChaveAcesso(infEvento.getChMDFe());
    }

    @Override
    public UCpfCnpj getDocEmissor() {
        // A blank or missing CNPJ yields null rather than a UCpfCnpj built from an empty value.
        return StringUtils.isNotBlank(infEvento.getCNPJ()) ? new UCpfCnpj(infEvento.getCNPJ()) : null;
    }

    @Override
    public IChaveAcesso getChaveAcesso() {
        return chaveAcesso;
    }

    @Override
    public MODELO_ME getModelo() {
        // Falls back to MDFE when no key is held; the tpEvento lookups below use this model.
        return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.MDFE;
    }

    @Override
    public Mensagem getCStat() {
        // The status code is turned into a Mensagem under the fixed MDFE model, not under
        // getModelo.
        return infEventoRet.getCStat() != null ? MensagemBuilder.mensagem(infEventoRet.getCStat(), MODELO_ME.MDFE) : null;
    }

    @Override
    public UF getCOrgao() {
        return UF.fromCodigo(infEvento.getCOrgao().toString());
    }

    @Override
    public Date getDhEvento() {
        return infEvento != null ? Data.parseDataWithTimezone(infEvento.getDhEvento()) : null;
    }

    @Override
    public Date getDhRegEvento() {
        // Parses whichever string getDhRegEventoString picks, so a return without a registration
        // time yields the event's own time.
        return Data.parseDataXml(getDhRegEventoString());
    }

    @Override
    public String getDhRegEventoString() {
        // Prefers the authority's registration time; without one, the sent event's dhEvento is
        // returned instead.
        return infEventoRet.getDhRegEvento() != null ?
                                                infEventoRet.getDhRegEvento() :
                                                infEvento.getDhEvento();
    }

    @Override
    public TIPO_EVENTO_DFE getTpEvento() {
        // Return block first: when both blocks carry a tpEvento, the return's value wins over the
        // sent event's.
        if (infEventoRet != null && infEventoRet.getTpEvento() != null) {
            return TIPO_EVENTO_DFE.fromId(getModelo(), infEventoRet.getTpEvento());
        } else if (infEvento != null && infEvento.getTpEvento() != null) {
            return TIPO_EVENTO_DFE.fromId(getModelo(), infEvento.getTpEvento());
        } else {
            return null;
        }
    }

    @Override
    public Integer getNSeqEvento() {
        if (infEventoRet != null && infEventoRet.getNSeqEvento() != null) {
            // Integer.parseInt throws NumberFormatException when the sequence string is not
            // numeric.
            return Integer.parseInt(infEventoRet.getNSeqEvento());
        } else if (infEvento != null && infEvento.getNSeqEvento() != null) {
            return Integer.parseInt(infEvento.getNSeqEvento());
        } else {
            return null;
        }
    }

    @Override
    public Long getNProt() {
        // Only the return block is consulted for the protocol number; there is no fallback to the
        // sent event.
        if (infEventoRet != null && infEventoRet.getNProt() != null) {
            return Long.parseLong(infEventoRet.getNProt());
        }
        return null;
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        // Opposite order to the other getters: the sent event's tpAmb is preferred over the
        // return's.
        if (infEvento != null && infEvento.getTpAmb() != null) {
            return TIPO_AMBIENTE.fromValue(infEvento.getTpAmb().intValue());
        } else if (infEventoRet != null && infEventoRet.getTpAmb() != null) {
            return TIPO_AMBIENTE.fromValue(infEventoRet.getTpAmb().intValue());
        } else {
            return null;
        }
    }

    @Override
    public String getVerAplic() {
        return infEventoRet != null ? infEventoRet.getVerAplic() : null;
    }

    @Override
    public String getXMotivo() {
        return infEventoRet != null ? infEventoRet.getXMotivo() : null;
    }

    @Override
    public String getXmlProc() {
        // Serializes the full document, both event and return, not only the infEvento blocks.
        return XmlBeanUtil.xmlText(procEventDoc);
    }

}
