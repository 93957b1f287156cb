/*
 * Wraps a retConsReciCTe reply as a RetConsReci. The constructor wraps each protCTe's infProt in
 * an EProtCTe_3_00, keeping document order. The other getters read the reply's fields directly,
 * and getXmlObject returns the whole document.
 */
package br.com.zenmeren.cte3_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte3_00.RetConsReciCTeDocument;
import br.inf.portalfiscal.cte3_00.TProtCTe;
import br.inf.portalfiscal.cte3_00.TRetConsReciCTe;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class ERetConsReciCTe_3_00 implements RetConsReci {
    
    private final TRetConsReciCTe ret;
    
    private List<Prot> protList;
    
    private final RetConsReciCTeDocument retDoc;

    public ERetConsReciCTe_3_00(RetConsReciCTeDocument retDoc) {
        this.retDoc = retDoc;
        this.ret = retDoc.getRetConsReciCTe();
        
        final TProtCTe[] prots = ret.getProtCTeArray();
        // protList stays null when the reply has no protCTe, so getProtList returns null rather
        // than an empty list.
        if(prots.length > 0){
            protList = new ArrayList<Prot>(prots.length);
            for (TProtCTe protCTe : prots) {
                protList.add(new EProtCTe_3_00(protCTe.getInfProt()));
            }
        }
    }

    @Override
    public TIPO_AMBIENTE getAmbiente() {
        return TIPO_AMBIENTE.fromValue(ret.getTpAmb().intValue());
    }

    @Override
    public String getVersaoAplicativoSefaz() {
        return ret.getVerAplic();
    }

    @Override
    public Long getNumrRecibo() {
        // nRec is parsed as a long, and a missing or non-numeric value throws
        // NumberFormatException.
        return Long.parseLong(ret.getNRec());
    }

    @Override
    public Mensagem getCStat() {
        // Only cStat goes into the message; the reason is read separately through getXMotivo.
        return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.CTE);
    }

    @Override
    public String getXMotivo() {
        return ret.getXMotivo();
    }

    @Override
    public UF getUf() {
        // cUF is an integer code, mapped to a UF through its int value.
        return UF.fromCodigo(ret.getCUF().intValue());
    }

    @Override
    public List<Prot> getProtList() {
        return this.protList;
    }

    @Override
    public XmlObject getXmlObject() {
        return this.retDoc;
    }

}
