/*
 * Answers an NFC-e cancellation event in Sovos JSON through two hooks overridden from
 * GeradorRespostaEventoNFeSefaz. gerarRespostaCrua handles a raw message with its exception,
 * reporting the failure reason, cancelado false and, when present, the access key read from the
 * original JSON. gerarRespostaEnvelopeEvento maps a processed EEventoDFe onto the same
 * JsonSovosRetornoCancelamentoDTO. Both serialize with the shared Jackson mapper and return empty
 * content if that fails.
 */
package br.com.zenmeren.me.retorno.sovos.json;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.evento.EEventoDFe;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.sovos.SovosUtil;
import br.com.zenmeren.me.recepcao.sovos.json.JsonSovosUtil;
import br.com.zenmeren.me.recepcao.sovos.json.ReconhecedorJsonSovos;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sefaz.GeradorRespostaEventoNFeSefaz;
import br.com.zenmeren.me.retorno.sovos.json.dto.JsonSovosRetornoCancelamentoDTO;
import br.com.zenmeren.mensagem.Mensagem;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaEventoNfceJsonSovos extends GeradorRespostaEventoNFeSefaz {

    private static final Logger LOG = Logger.getLogger(GeradorRespostaEventoNfceJsonSovos.class);

    private final ObjectMapper mapper = new ObjectMapper();
    private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;
    /**
     * Written only on the processed-event path; the raw path leaves fitStatusCode unset.
     */
    private static final String FIT_STATUS_CODE_ZERO = "0";

    public GeradorRespostaEventoNfceJsonSovos() {
        this(ReconhecedorJsonSovos.newReconhecedorNfceEvento());
    }

    protected GeradorRespostaEventoNfceJsonSovos(ReconhecedorMensagemCrua reconhecedorMensagemCrua) {
        this.reconhecedorMensagemCrua = reconhecedorMensagemCrua;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return reconhecedorMensagemCrua.reconhece(msg);
    }

    @Override
    protected List<EMensagemCrua> gerarRespostaCrua(EMensagemCrua msg) {
        JsonSovosRetornoCancelamentoDTO retornoJson = new JsonSovosRetornoCancelamentoDTO();

        // SovosUtil turns the carried exception into the code and description set below.
        Mensagem mensagem = SovosUtil.getMensagemFalha(msg.getException());
        popularJsonMsgCrua(msg, retornoJson, mensagem);

        String retorno = "";
        try {
            retorno = mapper.writeValueAsString(retornoJson);
        } catch (JsonProcessingException e) {
            LOG.error("Nao foi possivel gerar o valor a partir do json criado. ", e);
        }
        return RetornoUtil.gerarListMensagemCrua(RetornoUtil.getNomeArquivoRetorno(msg), retorno);
    }

    private void popularJsonMsgCrua(EMensagemCrua emsg, JsonSovosRetornoCancelamentoDTO retornoJson, Mensagem mensagem) {
        retornoJson.setCstatSefaz(mensagem.getCodigoString());
        retornoJson.setMensagemSefaz(mensagem.getDescricao());
        // The raw path always reports cancelado false, whatever the exception was.
        retornoJson.setCancelado(false);
        retornoJson.setModelo(emsg.getMetaMensagem().getModelo().getCodigoModelo());

        try {
            // Reads the original request: a missing invoice_access_key leaves chaveAcesso unset.
            // Malformed JSON raises JsonProcessingException, a subtype of IOException, so it is
            // caught and logged at info level, and the fields already set remain in the response.
            JsonNode noChaveAcesso = mapper.readTree(emsg.getConteudo()).get("invoice_access_key");
            if (noChaveAcesso != null) {
                retornoJson.setChaveAcesso(noChaveAcesso.asText());
            }
        } catch (IOException e) {
            LOG.info("Nao foi possivel ler o json de origem para setar alguns valores que nao estao presentes no retorno.", e);
        }
    }

    @Override
    protected List<EMensagemCrua> gerarRespostaEnvelopeEvento(EEnvelopeEventoDFe env) {

        // The incoming file name feeds idDocumento through RetornoUtil.getIdString.
        String nomeArquivo = env.getMetaMensagem().getNome();
        JsonSovosRetornoCancelamentoDTO retornoJson = new JsonSovosRetornoCancelamentoDTO();
        popularJson(env.getEvento(), retornoJson, nomeArquivo);

        String retorno = "";
        try {
            retorno = mapper.writeValueAsString(retornoJson);
        } catch (JsonProcessingException e) {
            LOG.error("Ocorreu um erro ao gerar o retorno.", e);
        }

        return RetornoUtil.gerarListMensagemCrua(RetornoUtil.getNomeArquivoRetorno(env), retorno);
    }

    private void popularJson(EEventoDFe evento, JsonSovosRetornoCancelamentoDTO retornoJson, String nomeArquivo) {
        retornoJson.setIdDocumento(RetornoUtil.getIdString(nomeArquivo));
        retornoJson.setModelo(evento.getModelo().getCodigoModelo());
        // Both timestamps pass through JsonSovosRetornoLoteUtil.formatarData, the same formatter
        // the CF-e event generator uses.
        retornoJson.setDataHoraEvento(JsonSovosRetornoLoteUtil.formatarData(evento.getDhEvento()));
        retornoJson.setDataHoraRegistroEvento(JsonSovosRetornoLoteUtil.formatarData(evento.getDhRegEvento()));
        retornoJson.setTipoEvento(evento.getTipoEvento().getCodigo().toString());
        retornoJson.setChaveAcesso(evento.getChaveAcessoString());
        // The protocol is set only when the number is not blank; otherwise the DTO's default
        // stays.
        JsonSovosUtil.setAttributeIfNotBlank(evento.getNProt(), retornoJson::setProtocolo);
        retornoJson.setMensagemSefaz(evento.getxMotivo());
        retornoJson.setMensagemEvento(evento.getJustificativa());
        retornoJson.setCstatSefaz(evento.getCStat().getCodigoString());
        retornoJson.setFitStatusCode(FIT_STATUS_CODE_ZERO);

        // cancelado is true only when the status code string is exactly "135"; any other code
        // gives false.
        retornoJson.setCancelado(evento.getCStat().getCodigoString().equals("135"));
    }
}
