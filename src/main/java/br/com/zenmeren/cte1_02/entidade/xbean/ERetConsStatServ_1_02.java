/*
 * Adapts a CT-e service-status response to RetConsStatServ, reading each value straight from the
 * TRetConsStatServ element taken out of the document at construction. Codes become domain types:
 * cStat through MensagemBuilder with model CTE, cUF through UF.fromCodigo and tpAmb through
 * TIPO_AMBIENTE.fromValue.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte.RetConsStatServCteDocument;
import br.inf.portalfiscal.cte.TRetConsStatServ;

import java.util.Date;

@Deprecated
public class ERetConsStatServ_1_02 implements RetConsStatServ{

    private TRetConsStatServ consStatServ;
    
    public ERetConsStatServ_1_02(RetConsStatServCteDocument consStatServCteDocument) {
        // May be null if the document holds no element; only getCStat checks for that, and the
        // other getters dereference it directly.
        consStatServ = consStatServCteDocument.getRetConsStatServCte();
    }
    
    @Override
    public Mensagem getCStat() {
        if (consStatServ != null) {
            return MensagemBuilder.mensagem(consStatServ.getCStat(), MODELO_ME.CTE);
        }else{
            return null;
        }
    }

    @Override
    public UF getCUF() {
        return UF.fromCodigo(consStatServ.getCUF().intValue());
    }

    @Override
    public Date getDhRecbto() {
        // Throws NullPointerException if dhRecbto is absent.
        return consStatServ.getDhRecbto().getTime();
    }

    @Override
    public Date getDhRetorno() {
        // dhRetorno is optional: null when absent, otherwise the Calendar converted to a Date.
        return consStatServ.getDhRetorno() != null ? consStatServ.getDhRetorno().getTime() : null;
    }

    @Override
    public String getObservacoes() {
        return consStatServ.getXObs();
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        // tpAmb is turned into an int before lookup, so the enum is chosen by its numeric code.
        return TIPO_AMBIENTE.fromValue(consStatServ.getTpAmb().intValue());
    }

    @Override
    public String getVerAplic() {
        return consStatServ.getVerAplic();
    }

    @Override
    public String getXMotivo() {
        return consStatServ.getXMotivo();
    }

    @Override
    public Long  getTempoMedio(){
        // Returns null when tMed is not present.
        return consStatServ.getTMed() != null ? Long.valueOf(consStatServ.getTMed().longValue()) : null;
    }
   
}
