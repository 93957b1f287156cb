/*
 * Wraps a CT-e receipt-query response behind RetConsReci. The constructor takes the root element
 * and wraps the infProt of each returned protCTe in an EProtCTe_1_02, keeping document order. The
 * other getters read the root element directly, and getXmlObject hands back the full document.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte.TProtCTe;
import br.inf.portalfiscal.cte.TRetConsReciCTe;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

@Deprecated
public class ERetConsReciCTe_1_02 implements RetConsReci
{
    
    final private TRetConsReciCTe ret;
    /**
     * Stays null when the response has no protCTe, so getProtList then returns null rather than an
     * empty list.
     */
    private List<Prot> protList;
	private final RetConsReciCTeDocument retDoc;
    
    public ERetConsReciCTe_1_02(RetConsReciCTeDocument retDoc)
    {
    	this.retDoc = retDoc;
        this.ret = retDoc.getRetConsReciCTe();
        TProtCTe[] prots = ret.getProtCTeArray();
        // The list is allocated only when at least one protocol is present, sized to the array
        // length.
        if (prots.length > 0)
        {
            this.protList = new ArrayList<Prot>(prots.length);
            for (TProtCTe protCTe : prots)
            {
                protList.add(new EProtCTe_1_02(protCTe.getInfProt()));
            }
        }
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.RetConsReci#getAmbiente()
     */
    @Override
    public TIPO_AMBIENTE getAmbiente()
    {
        // tpAmb is numeric in the schema; fromValue maps it to the environment enum.
        return TIPO_AMBIENTE.fromValue(ret.getTpAmb().intValue());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.RetConsReci#getVersaoAplicativoSefaz()
     */
    @Override
    public String getVersaoAplicativoSefaz()
    {
        return ret.getVerAplic();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.RetConsReci#getNumrRecibo()
     */
    @Override
    public Long getNumrRecibo()
    {
        // nRec is parsed as a Long, so a missing or non-numeric receipt number throws
        // NumberFormatException.
        return Long.parseLong(ret.getNRec());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.RetConsReci#getCStat()
     */
    @Override
    public Mensagem getCStat()
    {
        return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.CTE);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.RetConsReci#getXMotivo()
     */
    @Override
    public String getXMotivo()
    {
        return ret.getXMotivo();
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.nfe.entidade.RetConsReci#getUf()
     */
    @Override
    public UF getUf()
    {
        // cUF holds a numeric state code, which UF.fromCodigo maps to the matching enum constant.
        return UF.fromCodigo(ret.getCUF().intValue());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see br.com.zenmeren.me.entidade.RetConsReci#getProtList()
     */
    @Override
    public List<Prot> getProtList()
    {
        return protList;
    }

	@Override
	public XmlObject getXmlObject() {
		return retDoc;
	}
    
}
