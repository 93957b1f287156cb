/*
 * Wraps the infProt block of a CT-e authorization protocol behind the Prot interface, reading and
 * writing straight through to the XMLBeans element. Changes made by the setters therefore appear
 * in whichever document holds that element. Status codes become Mensagem objects for the CT-e
 * model, and getXmsg and getCmsg always return null here.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.nfe.util.XmlBeanUtil;
import br.inf.portalfiscal.cte.TProtCTe;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class EProtCTe_1_02 implements Prot
{
    
    final private TProtCTe.InfProt prot;
    
    public EProtCTe_1_02(TProtCTe.InfProt prot)
    {
        this.prot = prot;
    }
    
    public TIPO_AMBIENTE getAmbiente()
    {
        return TIPO_AMBIENTE.fromValue(prot.getTpAmb().intValue());
    }
    
    public String getVersaoAplicativoSefaz()
    {
        return prot.getVerAplic();
    }
    
    public ChaveAcesso getChaveAcesso()
    {
        return new ChaveAcesso(prot.getChCTe());
    }
    
    public Date getDhRecebimento()
    {
        return prot.getDhRecbto().getTime();
    }
    
    /**
     * Wraps the Date in a Calendar in the default time zone, because the XML field is set from a
     * Calendar.
     */
    public void setDhRecebimento(Date dhRec)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(dhRec);
        prot.setDhRecbto(cal);
    }
    
    /**
     * A missing nProt gives null; any other text is parsed and throws NumberFormatException if it
     * is not numeric.
     */
    public Long getNProt()
    {
        String nprot = prot.getNProt();
        if (nprot == null)
        {
            return null;
        }
        return Long.parseLong(nprot);
    }
    
    /**
     * Null removes the nProt element instead of writing an empty value.
     */
    public void setNProt(Long nprot)
    {
        if (nprot == null)
        {
            prot.unsetNProt();
        }
        else
        {
            prot.setNProt(nprot.toString());
        }
    }
    
    public String getDigestValue()
    {
        return XmlBeanUtil.getDigestValue(prot.getDigVal());
    }
    
    /**
     * Blank or null text removes digVal; otherwise XmlBeanUtil converts the text to bytes before
     * it is stored.
     */
    public void setDigestValue(String digVal)
    {
        if (StringUtils.isBlank(digVal))
        {
            prot.unsetDigVal();
        }
        else
        {
            prot.setDigVal(XmlBeanUtil.getBytesDigestValue(digVal));
        }
    }
    
    public Mensagem getCStat()
    {
        if (prot != null)
        {
            return MensagemBuilder.mensagem(prot.getCStat(), MODELO_ME.CTE);
        }
        else
        {
            return null;
        }
    }
    
    public void setCStat(Mensagem cstat)
    {
        // Stores only the code string of the message; xMotivo has to be set separately.
        prot.setCStat(cstat.getCodigoString());
    }
    
    public String getXMotivo()
    {
        return prot.getXMotivo();
    }
    
    public void setXMotivo(String xMotivo)
    {
        prot.setXMotivo(xMotivo);
    }
    
    @Override
    public String getCStatString()
    {
        return prot.getCStat();
    }
    
    @Override
    public String getXmsg()
    {
        return null;
    }

	@Override
	public String getCmsg() {
		return null;
	}
    
}
