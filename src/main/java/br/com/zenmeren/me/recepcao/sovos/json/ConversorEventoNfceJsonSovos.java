/*
 * Converts a Sovos JSON NFC-e cancellation event into a SEFAZ event lot through three
 * pre-converters. Those are JSON to Oobj event XML, Oobj to SEFAZ event XML, and the event wrapped
 * into a lot. The target version is always NFE_EVENTO_1_00, and converted XML is not validated.
 * The originator is the emitter CNPJ read from the access key by JsonSovosUtil.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEventoNFeBase;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEventoNFeXmlOobjToXmlSefaz;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEventoNFeInfToLote;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversor de eventos NFCe modelo 65.<br>
 * 
 * Por enquanto suporta apenas CANCELAMENTO<br>
 * <br>
 */
public class ConversorEventoNfceJsonSovos extends AbstractConversorEventoNFeBase {

    /**
     * The no-argument constructor supplies the NFC-e event recognizer.
     */
    private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;

    public ConversorEventoNfceJsonSovos() {
        this(ReconhecedorJsonSovos.newReconhecedorNfceEvento());
    }

    public ConversorEventoNfceJsonSovos(final ReconhecedorMensagemCrua reconhecedorMensagemCrua) {
        super(null);
        this.reconhecedorMensagemCrua = reconhecedorMensagemCrua;
    }

    @Override
    public boolean reconhece(final EMensagemCrua msg) {
        return reconhecedorMensagemCrua.reconhece(msg);
    }

    public String identificarOriginador(final EMensagemCrua msg) {
        return JsonSovosUtil.identificarOriginadorCancelamento(msg);
    }

    public List<PreConversor> getPreConversores() {
        // Each step consumes the output of the previous one, so the order is fixed.
        final List<PreConversor> list = new ArrayList<>();
        list.add(new PreConversorEventoNfceJsonSovosToXmlOobj());
        list.add(new PreConversorEventoNFeXmlOobjToXmlSefaz());
        list.add(new PreConversorEventoNFeInfToLote());
        return list;
    }

    public VERSAO_ME determinarVersaoDestino(final EMensagemCrua emsg) {
        return VERSAO_ME.NFE_EVENTO_1_00;
    }

    protected String getVersaoInformadaErp(final EMensagemCrua emsg) {
        return null;
    }

    protected Long getIdLote(final EMensagemCrua msg) throws IDLoteInvalidoException {
        // Lot id comes from ConversorUtil, as in the NFC-e sending converter.
        return ConversorUtil.getInstance().getIdLote(msg);
    }

    protected boolean isFazerValidacaoXmlConvertido() {
        return false;
    }

    public String getPadraoEntradaDefault() {
        // Same default pattern as ConversorEventoCfeJsonSovos.
        return "nfce-json-sovos-canc-.+\\.txt";
    }

    public MODELO_ME getModelo() {
        return MODELO_ME.NFCE;
    }
}
