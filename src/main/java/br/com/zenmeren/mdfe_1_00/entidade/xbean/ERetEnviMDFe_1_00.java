/*
 * Adapts the MDF-e submission response (TRetEnviMDFe) to the RetEnvi interface. The constructor
 * keeps the response and its infRec block. Header getters read the response directly. The receipt
 * number, average time, receipt timestamp and its zone come from infRec, and each returns null
 * when that block is absent.
 */
package br.com.zenmeren.mdfe_1_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetEnvi;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Timezone;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.mdfe.TRetEnviMDFe;

import java.util.Date;

import org.apache.xmlbeans.StringEnumAbstractBase;

public class ERetEnviMDFe_1_00 implements RetEnvi {

    private final TRetEnviMDFe ret;
    /**
     * Receipt block captured once at construction; it is null when the response carries no infRec.
     */
    private TRetEnviMDFe.InfRec inf;

    public ERetEnviMDFe_1_00(TRetEnviMDFe ret) {
        this.ret = ret;
        this.inf = ret.getInfRec();
    }

    @Override
    public Mensagem getCStat() {
        return MensagemBuilder.mensagem(this.ret.getCStat(), MODELO_ME.MDFE);
    }

    @Override
    public String getVersaoAplicativoSefaz() {
        return this.ret.getVerAplic();
    }

    @Override
    public String getVersaoSchema() {
        return this.ret.getVersao();
    }

    @Override
    public String getXMotivo() {
        return this.ret.getXMotivo();
    }

    @Override
    public UF getUf() {
        return UF.fromCodigo(this.ret.getCUF().intValue());
    }

    @Override
    public TIPO_AMBIENTE getTipoAmbiente() {
        // The generated tpAmb type is read as an XMLBeans string enum so its int code can be
        // passed to TIPO_AMBIENTE.fromValue.
        return TIPO_AMBIENTE.fromValue(Integer.valueOf(((StringEnumAbstractBase) this.ret.getTpAmb()).intValue()));
    }

    @Override
    public Long getNumrRecibo() {
        if (this.inf == null) {
            return null;
        }
        // nRec is text in the XML and is parsed to a Long; a non-numeric value throws
        // NumberFormatException.
        return Long.parseLong(this.inf.getNRec());
    }

    @Override
    public Integer getTempoMedioSeg() {
        if (this.inf == null) {
            return null;
        }
        return this.inf.getTMed().intValue();
    }

    @Override
    public Date getDhRecebimento() {
        if (this.inf == null) {
            return null;
        }
        return this.inf.getDhRecbto().getTime();
    }

    @Override
    public String getTimeZoneDhRecebimento() {
        if (this.inf == null) {
            return null;
        }

        // Reads the zone from the same dhRecbto Calendar that getDhRecebimento uses, because the
        // Date it returns carries no offset.
        return Timezone.getTimezone(this.inf.getDhRecbto());
    }
}
