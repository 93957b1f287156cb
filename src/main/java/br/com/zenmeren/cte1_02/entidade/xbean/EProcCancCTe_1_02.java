/*
 * Wraps a CT-e cancellation process document behind the ProcCanc interface. Each constructor sets
 * both the document and its TProcCancCTe root, and caches the infCanc block of the cancellation
 * response. Every getter except getXmlProc reads from that block, while getXmlProc serializes the
 * whole document. The string constructor throws XmlException on malformed XML.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.ProcCanc;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.cte.ProcCancCTeDocument;
import br.inf.portalfiscal.cte.TProcCancCTe;
import br.inf.portalfiscal.cte.TRetCancCTe;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;

@Deprecated
public class EProcCancCTe_1_02 implements ProcCanc
{
    
    private final TProcCancCTe tproc;
    private final ProcCancCTeDocument doc;
    private final TRetCancCTe.InfCanc infCanc;
    
    /**
     * @param xmlInput Xml do processo de cancelamento
     * @throws XmlException 
     */
    public EProcCancCTe_1_02(String xmlInput) throws XmlException
    {
        // Parses first and then hands off to the document constructor, so both paths share the
        // same field setup.
        this(ProcCancCTeDocument.Factory.parse(xmlInput));
    }
    
    /**
     * Creates an empty document and sets the given element as its root, then caches infCanc from
     * the argument.
     */
    public EProcCancCTe_1_02(TProcCancCTe tproc)
    {
        this.tproc = tproc;
        this.doc = ProcCancCTeDocument.Factory.newInstance();
        this.doc.setProcCancCTe(this.tproc);
        this.infCanc = tproc.getRetCancCTe().getInfCanc();
    }
    
    public EProcCancCTe_1_02(ProcCancCTeDocument doc)
    {
        this.doc = doc;
        this.tproc = doc.getProcCancCTe();
        this.infCanc = tproc.getRetCancCTe().getInfCanc();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ProcCanc#getChNFe()
     */
    @Override
    public ChaveAcesso getChNFe()
    {
        // The interface names this method after NF-e, but the key is taken from the chCTe element.
        return new ChaveAcesso(infCanc.getChCTe());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ProcCanc#getCStat()
     */
    @Override
    public Mensagem getCStat()
    {
        if (infCanc != null)
        {
            // The status code is resolved against the CT-e message table; a missing infCanc yields
            // null instead of a message.
            return MensagemBuilder.mensagem(infCanc.getCStat(), MODELO_ME.CTE);
        }
        else
        {
            return null;
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ProcCanc#getDhRecbto()
     */
    @Override
    public Date getDhRecbto()
    {
        // The receipt time is optional in the response; when it is absent the method returns null.
        return infCanc.isSetDhRecbto() ? infCanc.getDhRecbto().getTime() : null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ProcCanc#getNProt()
     */
    @Override
    public Long getNProt()
    {
        // A null or empty protocol gives null. Otherwise the digits are parsed, so
        // "135100000123456" becomes 135100000123456L, and non-numeric text throws
        // NumberFormatException.
        return StringUtils.isNotEmpty(infCanc.getNProt()) ? Long.parseLong(infCanc.getNProt()) : null;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ProcCanc#getTpAmb()
     */
    @Override
    public TIPO_AMBIENTE getTpAmb()
    {
        return TIPO_AMBIENTE.fromValue(infCanc.getTpAmb().intValue());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ProcCanc#getVerAplic()
     */
    @Override
    public String getVerAplic()
    {
        return infCanc.getVerAplic();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ProcCanc#getXMotivo()
     */
    @Override
    public String getXMotivo()
    {
        return infCanc.getXMotivo();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.ProcCanc#getXmlProc()
     */
    @Override
    public String getXmlProc()
    {
        return XmlBeanUtil.xmlText(doc);
    }
    
}
