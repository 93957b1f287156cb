/*
 * Converts a CF-e sale sent as Sovos JSON by running it through a chain of pre-converters that the
 * base converter applies for version 0.08. The recognizer given at construction decides whether a
 * raw message belongs here. The originator is taken from the JSON issuer. Versions 0.06 and 0.07
 * get no pre-converters, so only 0.08 input is transformed.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfceXmlOobjToXmlCfeV0_08;
import br.com.zenmeren.me.recepcao.sat.AbstractConversorEnvioCFe;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioCfeV008TxtSimplToNfceXmlOobjV4_00;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

public class ConversorEnvioCfeJsonSovos extends AbstractConversorEnvioCFe {

    /**
     * Answers reconhece. The no-argument and Element constructors supply the CF-e sending
     * recognizer from ReconhecedorJsonSovos.
     */
    private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;

    public ConversorEnvioCfeJsonSovos() {
        this(ReconhecedorJsonSovos.newReconhecedorCfeEnvio());
    }

    public ConversorEnvioCfeJsonSovos(final Element xconv) {
        this(xconv, ReconhecedorJsonSovos.newReconhecedorCfeEnvio());
    }

    public ConversorEnvioCfeJsonSovos(final ReconhecedorMensagemCrua reconhecedor) {
        // A null xconv is passed up to AbstractConversorEnvioCFe.
        this(null, reconhecedor);
    }

    public ConversorEnvioCfeJsonSovos(final Element xconv, final ReconhecedorMensagemCrua reconhecedor) {
        super(xconv);
        this.reconhecedorMensagemCrua = reconhecedor;
    }

    public String getPadraoEntradaDefault() {
        return "nfce-json-sovos-pos.+\\.txt";
    }

    public boolean reconhece(final EMensagemCrua msg) {
        return reconhecedorMensagemCrua.reconhece(msg);
    }

    public String identificarOriginador(final EMensagemCrua msg) {
        return JsonSovosUtil.identificarOriginador(msg);
    }

    @Override
    protected List<PreConversor> getPreConversoresV0_06() {
        return Collections.emptyList();
    }

    @Override
    protected List<PreConversor> getPreConversoresV0_07() {
        return Collections.emptyList();
    }

    @Override
    protected List<PreConversor> getPreConversoresV0_08() {
        // Order matters because each step consumes the previous step's output: Sovos JSON to
        // simplified TXT, then TXT to NFC-e Oobj XML, then Oobj XML to CF-e XML 0.08.
        final List<PreConversor> listPreConv = new ArrayList<>();
        listPreConv.add(new PreConversorEnvioCfeV008JsonSovosToTxtSimpli());
        listPreConv.add(new PreConversorEnvioCfeV008TxtSimplToNfceXmlOobjV4_00(false));
        listPreConv.add(new PreConversorEnvioNfceXmlOobjToXmlCfeV0_08());
        return listPreConv;
    }

}
