/*
 * Wraps a batch receipt query response (retConsReciNFe, version 2.00) as a RetConsReci and keeps
 * the original document for getXmlObject. The constructor wraps the infProt of each protNFe entry
 * in an EProtNFe_2_00, in document order. Header fields such as environment, status, UF and
 * receipt number are read from the response on each call.
 */
package br.com.zenmeren.nfe2.entidade.xbean;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.Prot;
import br.com.zenmeren.me.entidade.RetConsReci;
import br.com.zenmeren.mensagem.Mensagem;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UF;
import br.inf.portalfiscal.nfe2_00.RetConsReciNFeDocument;
import br.inf.portalfiscal.nfe2_00.TProtNFe;
import br.inf.portalfiscal.nfe2_00.TRetConsReciNFe;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.XmlObject;

public class ERetConsReciNFe_2_00 implements RetConsReci {

    private final TRetConsReciNFe ret;
    /**
     * Stays null, not empty, when the response has no protNFe entries, so callers of getProtList
     * must handle null.
     */
    private List<Prot> protList;
    private final RetConsReciNFeDocument retDoc;

    public ERetConsReciNFe_2_00(final RetConsReciNFeDocument retDoc) {
        this.retDoc = retDoc;

        ret = retDoc.getRetConsReciNFe();
        TProtNFe[] prots = ret.getProtNFeArray();

        if (prots.length > 0) {
            protList = new ArrayList<Prot>(prots.length);
            for (TProtNFe protNFe : prots) {
                // Each wrapper holds the bean's own infProt, so its setters edit the document
                // returned by getXmlObject.
                protList.add(new EProtNFe_2_00(protNFe.getInfProt()));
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
        // nRec is text in the bean; a missing or non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(ret.getNRec());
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
    public String getXMotivo() {
        return ret.getXMotivo();
    }

    @Override
    public UF getUf() {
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
