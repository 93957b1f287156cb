/*
 * Converts a Sovos JSON NFC-e number-range voiding request into Oobj XML with a single
 * pre-converter. Recognition is delegated to the injected recognizer. The extra validation step
 * does nothing. The originator is read directly from the JSON issuer document number.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.AbstractConversorInutilizacaoBase;
import br.com.zenmeren.me.recepcao.PreConversor;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.mensagem.MensagemBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Conversor para inutilização de NFCe_JSON_SOVOS
 */
public class ConversorInutNfceJsonSovos extends AbstractConversorInutilizacaoBase {

    private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;
    /**
     * Parses message content in identificarOriginador.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    public ConversorInutNfceJsonSovos() {
        this(ReconhecedorJsonSovos.newReconhecedorNfceInut());
    }

    public ConversorInutNfceJsonSovos(final ReconhecedorMensagemCrua reconhecedorMensagemCrua) {
        super(null);
        this.reconhecedorMensagemCrua = reconhecedorMensagemCrua;
    }

    @Override
    public boolean reconhece(final EMensagemCrua msg) {
        return reconhecedorMensagemCrua.reconhece(msg);
    }

    public List<PreConversor> getPreConversores() {
        final List<PreConversor> list = new ArrayList<>();
        // Only one step, which outputs Oobj XML.
        list.add(new PreConversorInutNfceJsonSovosToXmlOobj());
        return list;
    }

    protected String getVersaoInformadaErp(final EMensagemCrua emsg) {
        return null;
    }

    /**
     * Left empty, so no validation beyond the base converter runs here.
     */
    protected void validar(final EMensagemCrua msg, final VERSAO_ME versao) throws ConversaoException {
    }

    public String getPadraoEntradaDefault() {
        return "nfce-json-sovos-inut-.+\\.txt";
    }

    public MODELO_ME getModelo() {
        return MODELO_ME.NFCE;
    }

    public String identificarOriginador(final EMensagemCrua msg) {
        try {
            // Reads the text of /issuer/doc_no, a top-level issuer, unlike the /document/issuer
            // path used for sending messages.
            return mapper.readTree(msg.getConteudo()).at("/issuer").get("doc_no").asText();
        } catch (final IOException e) {
            // The rejection message is built but not used, so an unreadable JSON just yields an
            // empty originator.
            MensagemBuilder.mensagemRejeicaoFalhaSchemaOobj(MODELO_ME.NFCE, "Nao foi possivel identificar o CNPJ do originador da mensagem");
            return "";
        }
    }

    protected String getCodModelo(final String xml) {
        // The xml argument is ignored, and the code comes from the fixed NFCE model.
        return getModelo().getCodigoModelo();
    }
}
