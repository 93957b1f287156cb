/*
 * Adapts a CT-e submission response (retEnviCte) to RetEnvi. Header values (cStat, verAplic,
 * versao, xMotivo, cUF, tpAmb) come from the response element. The receipt number, average time
 * and receipt timestamp come from its infRec block, which may be missing.
 */
package br.com.zenmeren.cte1_02.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.cte.RetEnviCteDocument;
import br.inf.portalfiscal.cte.TRetEnviCTe;

import java.util.Date;

@Deprecated
public class ERetEnviCTe_1_02 implements RetEnvi {

    private final TRetEnviCTe ret;
    private final TRetEnviCTe.InfRec inf;

    public ERetEnviCTe_1_02(RetEnviCteDocument retEnviCteDocument) {
        this.ret = retEnviCteDocument.getRetEnviCte();
        // infRec can be absent; each receipt getter below then returns null instead of
        // dereferencing it.
        this.inf = ret.getInfRec();
    }

    @Override
    public Mensagem getCStat() {
        // The status is always built with model CTE, with no lookup of the access key.
        return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.CTE);
    }

    @Override
    public String getVersaoAplicativoSefaz() {
        return ret.getVerAplic();
    }

    @Override
    public String getVersaoSchema() {
        return ret.getVersao();
    }

    @Override
    public String getXMotivo() {
        return ret.getXMotivo();
    }

    @Override
    public UF getUf() {
        return UF.fromCodigo(ret.getCUF().intValue());
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
        return TIPO_AMBIENTE.fromValue(ret.getTpAmb().intValue());
    }

    @Override
    public Long getNumrRecibo() {
        // nRec is parsed as a Long; a non-numeric value throws NumberFormatException.
        return inf == null ? null : Long.parseLong(inf.getNRec());
    }

    @Override
    public Integer getTempoMedioSeg() {
        // tMed is narrowed to an Integer with intValue.
        return inf == null ? null : inf.getTMed().intValue();
    }

    @Override
    public Date getDhRecebimento() {
        return inf == null ? null : inf.getDhRecbto().getTime();
    }

    @Override
    public String getTimeZoneDhRecebimento() {
        // Returns the offset of dhRecbto as a string through Timezone, alongside the Date from
        // getDhRecebimento.
        return inf == null ? null : Timezone.getTimezone(inf.getDhRecbto()); 
    }
}
