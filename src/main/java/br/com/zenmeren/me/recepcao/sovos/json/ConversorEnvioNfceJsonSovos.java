/*
 * Converts an NFC-e 4.00 sale sent as Sovos JSON into SEFAZ XML through four chained
 * pre-converters. It is used as a lazily created singleton. Recognition and the default input
 * pattern both come from a fresh NFC-e sending recognizer built on every call. The lot id is
 * delegated to ConversorUtil, and the converted XML is always validated.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorEnvioNFCe;
import br.com.zenmeren.me.recepcao.ConversorUtil;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.exception.IDLoteInvalidoException;
import br.com.zenmeren.me.recepcao.oobj.PreConversorEnvioNfeXmlOobjToXmlSefazV4_00;
import br.com.zenmeren.me.recepcao.sefaz.PreConversorEnvioNfeXmlSefazNormalizerV4_00;
import br.com.zenmeren.me.recepcao.txtsimplificado.PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * Conversor de JSON da SOVOS
 */
public class ConversorEnvioNfceJsonSovos extends AbstractConversorEnvioNFCe {

    /**
     * Shared instance, created on the first getInstance call. Only that first call's xconv is
     * used, and later arguments are ignored.
     */
    private static ConversorEnvioNfceJsonSovos instance;

    public static ConversorEnvioNfceJsonSovos getInstance() {
        return getInstance(null);
    }

    /**
     * Synchronized so that two threads calling it first cannot each build an instance.
     */
    public static synchronized ConversorEnvioNfceJsonSovos getInstance(final Element xconv) {
        if (instance == null) {
            instance = new ConversorEnvioNfceJsonSovos(xconv);
        }
        return instance;
    }

    protected ConversorEnvioNfceJsonSovos(final Element xconv) {
        super(xconv);
    }

    protected String getVersaoInformadaErp(final EMensagemCrua emsg) {
        // No ERP-declared version is read from the JSON.
        return null;
    }

    protected Long getIdLote(final EMensagemCrua msg) throws IDLoteInvalidoException {
        return ConversorUtil.getInstance().getIdLote(msg);
    }

    protected boolean isFazerValidacaoXmlConvertido(final VERSAO_ME versao) {
        return true;
    }

    protected String getTipoConteudoCustomizado() {
        return null;
    }

    protected List<PreConversor> getPreConversores3_10() {
        // Layout 3.10 gets no pre-converters.
        return Collections.emptyList();
    }

    protected List<PreConversor> getPreConversores4_00() {
        // Order is JSON to simplified TXT, TXT to Oobj XML, Oobj XML to SEFAZ XML for model NFCE,
        // then normalization of that SEFAZ XML. Each step needs the previous step's format.
        final List<PreConversor> listPreConv = new ArrayList<>();
        listPreConv.add(new PreConversorEnvioNfceJsonSovosToTxtSimpli());
        listPreConv.add(new PreConversorEnvioNFCeTxtSimplToXmlOobjV4_00(false));
        listPreConv.add(new PreConversorEnvioNfeXmlOobjToXmlSefazV4_00(MODELO_ME.NFCE, false));
        listPreConv.add(new PreConversorEnvioNfeXmlSefazNormalizerV4_00(MODELO_ME.NFCE));
        return listPreConv;
    }

    public String getPadraoEntradaDefault() {
        return ReconhecedorJsonSovos.newReconhecedorNfceEnvio().getPatternEntrada();
    }

    @Override
    public boolean reconhece(final EMensagemCrua msg) {
        return ReconhecedorJsonSovos.newReconhecedorNfceEnvio().reconhece(msg);
    }

    public String identificarOriginador(final EMensagemCrua msg) {
        return JsonSovosUtil.identificarOriginador(msg);
    }

}
