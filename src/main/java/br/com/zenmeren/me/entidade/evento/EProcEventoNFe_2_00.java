/*
 * Read-only view of a processed NF-e event XML document, holding both the request part (evento)
 * and the optional return part (retEvento). The constructors keep the document and take both
 * infEvento nodes out of it. Each getter then answers from those two nodes, usually preferring the
 * return's value and falling back to the request's, or returning null. The access key is built
 * once and cached, and its model is used to decode the event type. getXmlProc serializes the kept
 * document again.
 */
package br.com.zenmeren.me.entidade.evento;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.dfeholder.util.IChaveAcesso;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.eventos.ProcEventoNFeDocument;
import br.inf.portalfiscal.nfe2_00.eventos.TEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TProcEvento;
import br.inf.portalfiscal.nfe2_00.eventos.TRetEvento;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

public class EProcEventoNFe_2_00 implements ProcEventoNFe {

    private ProcEventoNFeDocument procDoc;
    private TProcEvento tProcEven;
    private TEvento.InfEvento infEvento;
    /**
     * Stays null when the document has no retEvento. Many getters then fall back to infEvento or
     * return null.
     */
    private TRetEvento.InfEvento infEventoRet;
    /**
     * Filled on the first call to getChaveAcesso.
     */
    private IChaveAcesso chaveAcesso;
    
    
    /**
     * Parses with the document type set to ProcEventoNFeDocument.type. Malformed XML raises
     * XmlException.
     */
    public EProcEventoNFe_2_00(String xml) throws XmlException {
        this(ProcEventoNFeDocument.Factory.parse(xml, new XmlOptions().setDocumentType(ProcEventoNFeDocument.type)));
    }
    
    /**
     * Wraps the given element in a new document so that getXmlProc has something to serialize.
     * retEvento is optional, while evento is read unconditionally.
     */
    public EProcEventoNFe_2_00(TProcEvento tProcEven) {
        this.tProcEven = tProcEven;

        procDoc = ProcEventoNFeDocument.Factory.newInstance();
        procDoc.setProcEventoNFe(tProcEven);
        
        if(tProcEven.getRetEvento() != null)
            infEventoRet = tProcEven.getRetEvento().getInfEvento();
        infEvento = tProcEven.getEvento().getInfEvento();
    }

    
    public EProcEventoNFe_2_00(ProcEventoNFeDocument procDoc) {
        this.procDoc = procDoc;
        tProcEven = procDoc.getProcEventoNFe();
        if(tProcEven.getRetEvento() != null)
            infEventoRet = tProcEven.getRetEvento().getInfEvento();
        infEvento = tProcEven.getEvento().getInfEvento();
    }
    
    @Override
    public Date getDhEvento() {
        return infEvento != null ? Data.parseDataWithTimezone(infEvento.getDhEvento()) : null;
    }

    @Override
    public UCpfCnpj getDocEmissor() {
        if (StringUtils.isNotBlank(infEvento.getCNPJ())) {
            return new UCpfCnpj(infEvento.getCNPJ());
        } else if (StringUtils.isNotBlank(infEvento.getCPF())) {
            return new UCpfCnpj(infEvento.getCPF());
        } else {
            return null;
        }
    }

    @Override
    public IChaveAcesso getChaveAcesso() {
        // Built once and reused afterwards. The key from the return is used when present,
        // otherwise the key from the request.
        if (chaveAcesso == null) {
            if (infEventoRet != null && infEventoRet.getChNFe() != null) {
                chaveAcesso = new ChaveAcesso(infEventoRet.getChNFe());
            } else {
                chaveAcesso = new ChaveAcesso(infEvento.getChNFe());
            }
        }
        return chaveAcesso;
    }
    
    @Override
    public MODELO_ME getModelo() {
        return getChaveAcesso() != null ? getChaveAcesso().getModelo() : MODELO_ME.NFE;
    }

    @Override
    public Mensagem getCStat() {
        // The message pairs cStat with xMotivo and always uses the NFE model, whatever getModelo
        // returns. It is null when there is no return or no cStat.
        return infEventoRet != null && infEventoRet.getCStat() != null ? MensagemBuilder.mensagem(infEventoRet.getCStat(), infEventoRet.getXMotivo(), MODELO_ME.NFE) : null;
    }

    @Override
    public UF getCOrgao() {
        // The return's organ code is preferred, and the request's is used only when the return or
        // its code is missing.
        if(infEventoRet != null && infEventoRet.getCOrgao() != null) {
            return UF.fromCodigo(infEventoRet.getCOrgao().toString());
        } else if(infEvento != null && infEvento.getCOrgao() != null) {
            return UF.fromCodigo(infEvento.getCOrgao().toString());
        } else {
            return null;
        }
    }

    @Override
    public Date getDhRegEvento() {
        return Data.parseDataXml(getDhRegEventoString());
    }

    @Override
    public String getDhRegEventoString() {
        // When no registration time was returned, the event's own dhEvento string is used, so an
        // event without a registration still yields a date.
        return infEventoRet != null && infEventoRet.getDhRegEvento() != null ? 
                infEventoRet.getDhRegEvento() : infEvento.getDhEvento();
    }

    @Override
    public TIPO_EVENTO_DFE getTpEvento() {
        if(infEventoRet != null && infEventoRet.getTpEvento() != null) {
            // The model from the access key decides how TIPO_EVENTO_DFE.fromId reads the code. The
            // request's code is converted with toString before lookup.
            return TIPO_EVENTO_DFE.fromId(getModelo(), infEventoRet.getTpEvento());
        } else if(infEvento != null && infEvento.getTpEvento() != null) {
            return TIPO_EVENTO_DFE.fromId(getModelo(), infEvento.getTpEvento().toString());
        } else {
            return null;
        }
    }

    @Override
    public Integer getNSeqEvento() {
        if (infEventoRet != null && infEventoRet.getNSeqEvento() != null) {
            // Parsed with Integer.parseInt, so "01" gives 1 and non-numeric text throws
            // NumberFormatException. getNProt below behaves the same way with Long.parseLong.
            return Integer.parseInt(infEventoRet.getNSeqEvento());
        } else if (infEvento != null && infEvento.getNSeqEvento() != null) {
            return Integer.parseInt(infEvento.getNSeqEvento());
        } else {
            return null;
        }
    }

    @Override
    public Long getNProt() {
        if (infEventoRet != null && infEventoRet.getNProt() != null) {
            return Long.parseLong(infEventoRet.getNProt());
        } else {
            return null;
        }
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        // Unlike the other getters, this one reads the request's tpAmb before the return's.
        if (infEvento != null && infEvento.getTpAmb() != null) {
            return TIPO_AMBIENTE.fromValue(Integer.valueOf(infEvento.getTpAmb().intValue()));
        } else if (infEventoRet != null && infEventoRet.getTpAmb() != null) {
            return TIPO_AMBIENTE.fromValue(Integer.valueOf(infEventoRet.getTpAmb().intValue()));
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
    public String[] getChDFePend() {
        return infEventoRet.getChNFePendArray();
    }

    @Override
    public String getXmlProc() {
        return procDoc != null ? XmlBeanUtil.xmlText(procDoc) : null;
    }

    @Override
    public UCpfCnpj getDocDest() {
        // Only the return carries the recipient. CNPJ is tried before CPF, and blank values count
        // as absent.
        if (infEventoRet != null) {
            if (StringUtils.isNotBlank(infEventoRet.getCNPJDest())) {
                return new UCpfCnpj(infEventoRet.getCNPJDest());
            } else if (StringUtils.isNotBlank(infEventoRet.getCPFDest())) {
                return new UCpfCnpj(infEventoRet.getCPFDest());
            }
        }
        return null;
    }

    @Override
    public String getEmailDest() {
        // A blank email is reported as null, the same as a missing one.
        return infEventoRet != null && StringUtils.isNotBlank(infEventoRet.getEmailDest()) ? 
                infEventoRet.getEmailDest() : null;
    }
}
