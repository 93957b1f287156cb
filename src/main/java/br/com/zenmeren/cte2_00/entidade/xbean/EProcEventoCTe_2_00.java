/*
 * Reads a processed CT-e event as a ProcEventoDFe, combining the event that was sent with the
 * return that came back. The constructor caches both infEvento blocks and builds the access key
 * from the sent chCTe. Getters choose a preferred block and fall back to the other: type and
 * sequence number come from the return first, the environment from the sent event first, and the
 * registration time from the return before the event's own time. getXmlProc serialises the whole
 * document.
 */
package br.com.zenmeren.cte2_00.entidade.xbean;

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
import br.inf.portalfiscal.cte2_00.ProcEventoCTeDocument;
import br.inf.portalfiscal.cte2_00.TEvento;
import br.inf.portalfiscal.cte2_00.TRetEvento;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcEventoCTe_2_00 implements ProcEventoDFe {

    private final ProcEventoCTeDocument procEventDoc;
    private final TRetEvento.InfEvento infEventoRet;
    private final TEvento.InfEvento infEvento;
    private IChaveAcesso chaveAcesso;

    public EProcEventoCTe_2_00(String xml) throws XmlException {
        // Setting the document type makes the parse expect a procEventoCTe document.
        this(ProcEventoCTeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(ProcEventoCTeDocument.type)));
    }

    public EProcEventoCTe_2_00(ProcEventoCTeDocument procEventDoc) {
        super();
        this.procEventDoc = procEventDoc;
        infEventoRet = procEventDoc.getProcEventoCTe().getRetEventoCTe().getInfEvento();
        infEvento = procEventDoc.getProcEventoCTe().getEventoCTe().getInfEvento();
        // The key is built once here, and getChaveAcesso and getModelo reuse it.
        chaveAcesso = new ChaveAcesso(infEvento.getChCTe());
    }

    @Override
    public UCpfCnpj getDocEmissor() {
        // A missing or blank CNPJ yields null.
        return StringUtils.isNotBlank(infEvento.getCNPJ()) ? new UCpfCnpj(infEvento.getCNPJ()) : null;
    }

    @Override
    public IChaveAcesso getChaveAcesso() {
        return chaveAcesso;
    }

    @Override
    public MODELO_ME getModelo() {
        // The model is read from the key built in the constructor. MODELO_ME.CTE is used only when
        // the key is null.
        return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.CTE;
    }

    @Override
    public Mensagem getCStat() {
        if (infEventoRet.getCStat()!=null) {
            // The message carries both the returned code and the returned xMotivo text.
            return MensagemBuilder.mensagem(infEventoRet.getCStat(), infEventoRet.getXMotivo(), MODELO_ME.CTE);
        }
        return null;
    }

    @Override
    public UF getCOrgao() {
        // cOrgao is turned into a string and looked up as a UF code.
        return UF.fromCodigo(infEvento.getCOrgao().toString());
    }

    @Override
    public Date getDhEvento() {
        // The sent dhEvento text is parsed without a time zone.
        return infEvento != null ? Data.parseDataWithNoTimezone(infEvento.getDhEvento()) : null;
    }

    @Override
    public Date getDhRegEvento() {
        // Parses whichever text getDhRegEventoString picks, using Data.parseDataXml instead of the
        // no-timezone parser used for dhEvento.
        return Data.parseDataXml(getDhRegEventoString());
    }

    @Override
    public String getDhRegEventoString() {
        // If the return has no dhRegEvento, the sent event's dhEvento text is used instead.
        return infEventoRet.getDhRegEvento() != null ? infEventoRet.getDhRegEvento() :  infEvento.getDhEvento();
    }

    @Override
    public TIPO_EVENTO_DFE getTpEvento() {
        if(infEventoRet != null && infEventoRet.getTpEvento() != null) {
            // The return's tpEvento wins over the sent one. Both are looked up together with the
            // model taken from the key.
            return TIPO_EVENTO_DFE.fromId(getModelo(), infEventoRet.getTpEvento());
        } else if(infEvento != null && infEvento.getTpEvento() != null) {
            return TIPO_EVENTO_DFE.fromId(getModelo(), infEvento.getTpEvento());            
        }
        return null;
    }

    @Override
    public Integer getNSeqEvento() {
        if(infEventoRet != null && infEventoRet.getNSeqEvento() != null) {
            // nSeqEvento is text. Integer.parseInt throws NumberFormatException on non-numeric
            // content.
            return Integer.parseInt(infEventoRet.getNSeqEvento());
        } else if(infEvento != null && infEvento.getNSeqEvento() != null) {
            return Integer.parseInt(infEvento.getNSeqEvento());
        }
        return null;
    }

    @Override
    public Long getNProt() {
        if (infEventoRet != null && infEventoRet.getNProt() != null) {
            return Long.parseLong(infEventoRet.getNProt());
        }
        return null;
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        // The order is the reverse of getTpEvento: the sent tpAmb wins over the returned one.
        if(infEvento != null && infEvento.getTpAmb() != null) {
            return TIPO_AMBIENTE.fromValue(infEvento.getTpAmb().intValue());
        }else if(infEventoRet != null && infEventoRet.getTpAmb() != null) {
            return TIPO_AMBIENTE.fromValue(infEventoRet.getTpAmb().intValue());
        }
        return null;
    }

    @Override
    public String getVerAplic() {
        return infEventoRet != null ? infEventoRet.getVerAplic() : null;
    }

    @Override
    public String getXMotivo() {
        // Builds "xEvento: xMotivo" from the return. For example, xEvento A and xMotivo B give "A:
        // B". With only xMotivo the result is ": B". With neither value, or with no return block,
        // the result is an empty string and never null.
        StringBuilder builder = new StringBuilder();
        if (infEventoRet != null) {
            if (infEventoRet.getXEvento() != null) {
                builder.append(infEventoRet.getXEvento());
            }
            if (infEventoRet.getXMotivo() != null) {
                builder.append(": ").append(infEventoRet.getXMotivo());
            }
        }
        return builder.toString();
    }

    @Override
    public String getXmlProc() {
        return XmlBeanUtil.xmlText(procEventDoc);
    }
}
