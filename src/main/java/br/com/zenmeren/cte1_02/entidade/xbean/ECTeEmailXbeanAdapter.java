/*
 * Presents a parsed CT-e, held as a MensagemEletronicaXmlCte, through the IMeEmail contract used
 * for email sending, with the XMLBeans object as the message type. Most getters delegate straight
 * to the wrapped message; the adapter itself only holds the custom XML string and the optional
 * cancellation process XML given at construction. A few getters reshape values: the access key
 * without mask, the document number as Long, the total as a currency string, and the first child
 * element of the XML. The QR code and order information are not available for this model, and
 * their getters throw NotImplementedException.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.MensagemEletronicaXmlCte;
import br.com.zenmeren.nfe.entidade.IMeEmail;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.text.NumberFormat;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.xmlbeans.XmlObject;

@Deprecated
public class ECTeEmailXbeanAdapter implements IMeEmail<XmlObject>
{
    
    /**
     * Message for getInformacoesPedido, with the accented characters written as Unicode escapes.
     */
    private static final String CTE_NAO_POSSUI_INFORMACOES_PEDIDO = "CT-E n\u00e3o possui tag de informa\u00e7\u00f5es do pedido";
    
    private final MensagemEletronicaXmlCte cte;
    private final String xmlCustom;
    /**
     * Not final because only the three-argument constructor sets it; after the two-argument one,
     * getProcCanc returns null.
     */
    private String xmlProcCanc;
    
    /**
     * Leaves xmlProcCanc null, so getProcCanc reports no cancellation XML.
     */
    public ECTeEmailXbeanAdapter(MensagemEletronicaXmlCte cte, String xmlCustom)
    {
        this.cte = cte;
        this.xmlCustom = xmlCustom;
    }
    
    public ECTeEmailXbeanAdapter(MensagemEletronicaXmlCte cte, String xmlCustom, String xmlProcCanc)
    {
        this.cte = cte;
        this.xmlCustom = xmlCustom;
        this.xmlProcCanc = xmlProcCanc;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getChaveAcesso()
     */
    @Override
    public String getChaveAcesso()
    {
        return cte.getChaveAcesso().getNoMask();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getCnpjDest()
     */
    @Override
    public UCpfCnpj getCnpjDest()
    {
        return cte.getCnpjDest();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getCnpjEmit()
     */
    @Override
    public UCpfCnpj getCnpjEmit()
    {
        return cte.getCnpjEmit();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getCpfDest()
     */
    @Override
    public UCpfCnpj getCpfDest()
    {
        return cte.getCpfDest();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getMunicipio()
     */
    @Override
    public String getMunicipio()
    {
        return cte.getMunicipio();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getNumeroNota()
     */
    @Override
    public Long getNumeroNota()
    {
        // The document number is read through intValue and widened back, so a stored 1234 becomes
        // 1234L and the result always lies within int range.
        return (long) cte.getNumrDocumentoFiscal().intValue();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getRazaoSocialDest()
     */
    @Override
    public String getRazaoSocialDest()
    {
        return cte.getRazaoSocialDest();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getRazaoSocialEmit()
     */
    @Override
    public String getRazaoSocialEmit()
    {
        return cte.getRazaoSocialEmit();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getSerie()
     */
    @Override
    public Integer getSerie()
    {
        return cte.getSerie();
    }
    
    /**
     * Retorna o conteudo da tag CT-e
     * 
     * @return the tme
     */
    
    @Override
    public XmlObject getTME()
    {
        // Selects the children of the wrapped XML object with the XPath child::* and returns the
        // first, so an object with no child element throws ArrayIndexOutOfBoundsException.
        return cte.getXmlObject().selectPath("child::*")[0];
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getUf()
     */
    @Override
    public UF getUf()
    {
        return cte.getUfReceptora();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getXmlCustom()
     */
    @Override
    public String getXmlCustom()
    {
        return xmlCustom;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getProc()
     */
    @Override
    public String getProc()
    {
        // Built through the wrapped message on each call; the adapter keeps no copy of the
        // processed XML.
        return cte.montarProcString();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getVersao()
     */
    @Override
    public String getVersao()
    {
        return cte.getVersao();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getProcCanc()
     */
    @Override
    public String getProcCanc()
    {
        return xmlProcCanc;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getTipoAmbiente()
     */
    @Override
    public TIPO_AMBIENTE getTipoAmbiente()
    {
        return cte.getAmbiente();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getValorTotal()
     */
    @Override
    public String getValorTotal()
    {
        // Formats with the JVM default locale, so the symbol and separators follow the server
        // settings; under pt_BR, 1234.5 prints as R$ 1.234,50.
        return NumberFormat.getCurrencyInstance().format(cte.getValorTotal());
    }
    
    /**
     * Nome de fantasia ou razão social do tomador
     */
    public String getRazaoSocialTomador()
    {
        return cte.getRazaoSocialTomador();
    }
    
    /**
     * CNPJ do tomador
     */
    public UCpfCnpj getCnpjTomador()
    {
        return cte.getCnpjTomador();
    }
    
    /**
     * CPF do tomador
     */
    public UCpfCnpj getCpfTomador()
    {
        return cte.getCpfTomador();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getModelo()
     */
    @Override
    public MODELO_ME getModelo()
    {
        return cte.getModelo();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.IMeEmail#getQRCode()
     */
    @Override
    public String getQRCode()
    {
        // The call always throws rather than returning null, so callers must not ask this model
        // for a QR code.
        throw new NotImplementedException("CT-e nao possui QRCode");
    }
    
    @Override
    public String getInformacoesPedido()
    {
        throw new NotImplementedException(CTE_NAO_POSSUI_INFORMACOES_PEDIDO);
    }
    
}
