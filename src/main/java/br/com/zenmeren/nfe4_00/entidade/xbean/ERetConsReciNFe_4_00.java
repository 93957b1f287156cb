/*
 * Wraps a version 4.00 receipt-query reply (retConsReciNFe) as RetConsReci. The constructor builds
 * one EProtNFe_4_00 for each protNFe entry, in document order. The other getters read the reply's
 * top-level fields on each call.
 */
package br.com.zenmeren.nfe4_00.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe4_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe4_00.TProtNFe;
import br.inf.portalfiscal.nfe4_00.TRetConsReciNFe;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class ERetConsReciNFe_4_00 implements RetConsReci {

    private final TRetConsReciNFe ret;
    private List<Prot> protList;
    private final RetConsReciNFeDocument retDoc;

    public ERetConsReciNFe_4_00(RetConsReciNFeDocument retDoc) {
        this.retDoc = retDoc;
        this.ret = retDoc.getRetConsReciNFe();
        TProtNFe[] prots = ret.getProtNFeArray();
        // With no protNFe entries, protList stays null, so getProtList returns null rather than an
        // empty list.
        if (prots.length > 0) {
            protList = new ArrayList<Prot>(prots.length);
            for (TProtNFe protNFe : prots) {
                protList.add(new EProtNFe_4_00(protNFe.getInfProt()));
            }
        }
    }

    @Override
    public TIPO_AMBIENTE getAmbiente() {
        return TIPO_AMBIENTE.fromValue(Integer.valueOf(ret.getTpAmb().intValue()));
    }

    @Override
    public String getVersaoAplicativoSefaz() {
        return ret.getVerAplic();
    }

    @Override
    public Long getNumrRecibo() {
        // Throws NumberFormatException if nRec is missing or not numeric.
        return Long.parseLong(ret.getNRec());
    }

    @Override
    public Mensagem getCStat() {
        return MensagemBuilder.mensagem(ret.getCStat(), MODELO_ME.NFE);
    }

    @Override
    public String getXMotivo() {
        return ret.getXMotivo();
    }

    @Override
    public UF getUf() {
        // Looks up the state by the numeric cUF; the 3.10 submission wrapper uses its string form
        // instead.
        return UF.fromCodigo(ret.getCUF().intValue());
    }

    @Override
    public List<Prot> getProtList() {
        return protList;
    }

    @Override
    public XmlObject getXmlObject() {
        return retDoc;
    }

}
