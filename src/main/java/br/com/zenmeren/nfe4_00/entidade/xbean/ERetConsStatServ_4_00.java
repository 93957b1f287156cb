/*
 * Wraps a version 4.00 service-status reply (retConsStatServ) as RetConsStatServ. The constructor
 * keeps only the inner reply element. Each getter reads one field from it on demand, converting
 * codes to enums and XML date text to Date.
 */
package br.com.zenmeren.nfe4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.RetConsStatServ;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe4_00.RetConsStatServDocument;
import br.inf.portalfiscal.nfe4_00.TRetConsStatServ;

import java.util.Date;

public class ERetConsStatServ_4_00 implements RetConsStatServ {

    private TRetConsStatServ consStatServ;

    public ERetConsStatServ_4_00(RetConsStatServDocument consStatServDocument) {
        this.consStatServ = consStatServDocument.getRetConsStatServ();
    }

    @Override
    public Mensagem getCStat() {
        return MensagemBuilder.mensagem(consStatServ.getCStat(), MODELO_ME.NFE);
    }

    @Override
    public UF getCUF() {
        // Uses the numeric cUF value for the state lookup.
        return UF.fromCodigo(consStatServ.getCUF().intValue());
    }

    @Override
    public Date getDhRecbto() {
        // Null when dhRecbto is absent; otherwise it is parsed from the XML date text by
        // Data.parseDataXml.
        return (consStatServ != null) && (consStatServ.getDhRecbto() != null)
                ? Data.parseDataXml(consStatServ.getDhRecbto())
                : null;
    }

    @Override
    public Date getDhRetorno() {
        // Applies the same handling to dhRetorno, which may also be absent in the reply.
        return (consStatServ != null) && (consStatServ.getDhRetorno() != null)
                ? Data.parseDataXml(consStatServ.getDhRetorno())
                : null;
    }

    @Override
    public String getObservacoes() {
        return consStatServ.getXObs();
    }

    @Override
    public TIPO_AMBIENTE getTpAmb() {
        // tpAmb is read as an int and boxed for the enum lookup, matching the receipt-query
        // wrapper.
        return TIPO_AMBIENTE.fromValue(Integer.valueOf(consStatServ.getTpAmb().intValue()));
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
    public Long getTempoMedio() {
        // Parses tMed as a decimal string; a missing value gives null and a non-numeric one
        // throws NumberFormatException.
        return consStatServ.getTMed() != null ? new Long(consStatServ.getTMed()) : null;
    }

}
