/*
 * Answers a CF-e cancellation event in Sovos JSON. gerarResposta has popularJson fill a
 * JsonSovosRetornoCancelamentoDTO from the message's XML content, then serializes it with Jackson
 * and names the result through RetornoUtil. popularJson binds three layers in turn: the SAT return
 * envelope, the print envelope inside it, and the CFeCanc document in its SAT content. If any
 * layer fails to bind, the DTO keeps its defaults and is still serialized and returned.
 */
package br.com.zenmeren.me.retorno.sovos.json;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_EVENTO_DFE;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.sat.EEnvelopeRetornoSAT;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.CFeCancDocumentXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.sat.EnvelopeRetornoSatXmlBind;
import br.com.zenmeren.me.recepcao.ReconhecedorMensagemCrua;
import br.com.zenmeren.me.recepcao.sovos.json.ReconhecedorJsonSovos;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.sovos.json.dto.JsonSovosRetornoCancelamentoDTO;
import br.com.zenmeren.sat.CFeCancDocument;
import br.com.zenmeren.util.exception.BindingException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;

public class GeradorRespostaEventoCfeJsonSovos implements GeradorRespostas {

    private final ReconhecedorMensagemCrua reconhecedorMensagemCrua;
    /**
     * One Jackson mapper per instance, reused on every call.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Status code written to fitStatusCode for every fully bound event.
     */
    private static final String FIT_STATUS_CODE_ZERO = "0";

    private static final Logger LOG = Logger.getLogger(GeradorRespostaEventoCfeJsonSovos.class);


    public GeradorRespostaEventoCfeJsonSovos() {
        this(ReconhecedorJsonSovos.newReconhecedorCfeEvento());
    }

    protected GeradorRespostaEventoCfeJsonSovos(ReconhecedorMensagemCrua reconhecedorMensagemCrua) {
        this.reconhecedorMensagemCrua = reconhecedorMensagemCrua;
    }

    @Override
    public boolean reconhece(EMensagemCrua msg) {
        return reconhecedorMensagemCrua.reconhece(msg);
    }

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {

        // The incoming file name later feeds idDocumento through RetornoUtil.getIdString.
        String nomeArquivo = env.getMetaMensagem().getNome();
        JsonSovosRetornoCancelamentoDTO retornoJson = new JsonSovosRetornoCancelamentoDTO();
        popularJson(env.getConteudo(), retornoJson, nomeArquivo);

        // Stays empty if serialization fails, so a response with empty content is still returned.
        String retorno = "";
        try {
            retorno = mapper.writeValueAsString(retornoJson);
        } catch (JsonProcessingException e) {
            LOG.error("Nao foi possivel gerar o retorno do evento.", e);
        }

        return RetornoUtil.gerarListMensagemCrua(RetornoUtil.getNomeArquivoRetorno(env), retorno);
    }

    private void popularJson(String conteudoEvento, JsonSovosRetornoCancelamentoDTO retornoJson, String nomeArquivo) {
        EEnvelopeRetornoSAT retorno;
        EEnvelopeImpressao conteudoImpressao;
        CFeCancDocument cFeCancDocument;
        // A single try covers all three bindings, so a failure at any step skips every setter
        // below.
        try {
            retorno = EnvelopeRetornoSatXmlBind.unbind(conteudoEvento);
            conteudoImpressao = EnvelopeImpressaoXmlBind.unbind(retorno.getImpressao());
            cFeCancDocument = CFeCancDocumentXmlBind.getInstance().asDocument(retorno.getConteudoSAT());
            cFeCancDocument.getCFeCanc().getInfCFe().getId();
        } catch (BindingException | XmlException e) {
            LOG.error("Nao foi possivel fazer o unbind da mensagem. ", e);
            return;
        }

        // From this point every bound value is copied into the DTO; none of these setters run for
        // unbound input.
        retornoJson.setIdDocumento(RetornoUtil.getIdString(nomeArquivo));
        retornoJson.setIdEvento(cFeCancDocument.getCFeCanc().getInfCFe().getId());
        retornoJson.setFitStatusCode(FIT_STATUS_CODE_ZERO);
        retornoJson.setModelo(MODELO_ME.SAT_CFE.getCodigoModelo());
        retornoJson.setTipoEvento(TIPO_EVENTO_DFE.CANCELAMENTO.getTipoId().toString());
        // Every occurrence of "CFe" in the cancelled key is removed, so "CFe123" becomes "123".
        retornoJson.setChaveAcesso(cFeCancDocument.getCFeCanc().getInfCFe().getChCanc().replace("CFe", ""));
        // Both message fields take the same SAT message text.
        retornoJson.setMensagemSefaz(retorno.getMsgSAT());
        retornoJson.setMensagemEvento(retorno.getMsgSAT());
        // The cancelled flag and the SEFAZ status mirror the SAT outcome and code.
        retornoJson.setCancelado(retorno.isSucesso());
        retornoJson.setCstatSefaz(retorno.getCodSAT());

        // The event dates come from the print envelope's protocol date and are set only on
        // success; both fields get the same formatted value.
        if (retorno.isSucesso()) {
            String dataHoraEvento = JsonSovosRetornoLoteUtil.formatarData(conteudoImpressao.getDataProt());
            retornoJson.setDataHoraEvento(dataHoraEvento);
            retornoJson.setDataHoraRegistroEvento(dataHoraEvento);
        }
    }

    protected ReconhecedorMensagemCrua getReconhecedorMensagemCrua() {
        return reconhecedorMensagemCrua;
    }
}
