/*
 * Adapts a parsed NF-e submission response (TRetEnviNFe) to the RetEnvi interface, turning its raw
 * XML bean values into enums, a status message, numbers and dates. Status, versions, reason, UF
 * and environment come straight from the response. Receipt number, average time and reception time
 * come from its infRec block, which the constructor captures once. Every infRec getter returns
 * null when the response carries no infRec.
 */
package br.com.zenmeren.nfe1_10.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe.TRetEnviNFe;

import java.util.Date;

public class ERetEnviNFe_1_10 implements RetEnvi {

    private final TRetEnviNFe ret;
    /**
     * Read once in the constructor; null means the response had no receipt block, and the receipt
     * getters then return null.
     */
    private TRetEnviNFe.InfRec inf;

    public ERetEnviNFe_1_10(final TRetEnviNFe ret) {
        this.ret = ret;
        this.inf = ret.getInfRec();
    }

    @Override
    public Mensagem getCStat() {
        if (ret != null) {
            return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.NFE);
        } else {
            return null;
        }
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
        return UF.fromCodigo(ret.getCUF().toString());
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
        return TIPO_AMBIENTE.fromValue(ret.getTpAmb().intValue());
    }

    @Override
    public Long getNumrRecibo() {
        if (inf == null) {
            return null;
        }
        // nRec is text in the bean; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(inf.getNRec());
    }

    @Override
    public Integer getTempoMedioSeg() {
        if (inf == null) {
            return null;
        }
        return Integer.parseInt(inf.getTMed());
    }

    @Override
    public Date getDhRecebimento() {
        if (inf == null) {
            return null;
        }
        return inf.getDhRecbto().getTime();
    }

    @Override
    public String getTimeZoneDhRecebimento() {
        if (inf == null) {
            return null;
        }
        return Timezone.getTimezone(inf.getDhRecbto());
    }

}
