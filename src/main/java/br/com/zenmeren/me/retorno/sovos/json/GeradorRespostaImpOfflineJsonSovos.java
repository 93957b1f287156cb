/*
 * Answers an NFC-e printed in offline contingency in Sovos JSON. reconhece accepts only a
 * print-send envelope whose emission type is OFF_NFCE and which the NFC-e send recognizer accepts.
 * gerarResposta then has JsonSovosRetornoLoteNfceBuilder build the contingency DTO, serializes it
 * with Jackson and names the file through RetornoUtil with a configurable id setting.
 */
package br.com.zenmeren.me.retorno.sovos.json;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sovos.json.ReconhecedorJsonSovos;
import br.com.zenmeren.me.retorno.GeradorRespostas;
import br.com.zenmeren.me.retorno.RetornoUtil;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaLoteOobj;
import br.com.zenmeren.me.retorno.sovos.json.dto.JsonSovosRetornoLoteDTO;
import br.com.zenmeren.nfe.MEConfig;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.apache.log4j.Logger;

public class GeradorRespostaImpOfflineJsonSovos extends GeradorRespostaLoteOobj implements GeradorRespostas {

    private final ObjectMapper mapper = new ObjectMapper();
    private static final Logger LOG = Logger.getLogger(GeradorRespostaImpOfflineJsonSovos.class);

    @Override
    public List<EMensagemCrua> gerarResposta(EMensagemCrua env) {
        String nomeArquivoRetorno = getNomeArquivoRetorno(env);

        // Unlike the other generators in this package, a serialization failure here leaves the
        // content null rather than empty.
        String resposta = null;
        try {
            resposta = gerarConteudoResposta(env);
        } catch (JsonProcessingException e) {
            LOG.error("Ocorreu uma falha ao gerar a resposta.", e);
        }
        return RetornoUtil.gerarListMensagemCrua(nomeArquivoRetorno, resposta);
    }

    private String gerarConteudoResposta(EMensagemCrua env) throws JsonProcessingException {
        // The cast holds only for messages that reconhece accepted.
        EEnvelopeEnvioImpressao envImpressao = (EEnvelopeEnvioImpressao) env;
        JsonSovosRetornoLoteDTO retornoDto = new JsonSovosRetornoLoteNfceBuilder().montarRetornoContingencia(envImpressao);
        return mapper.writeValueAsString(retornoDto);
    }

    private String getNomeArquivoRetorno(EMensagemCrua env) {
        // The RETORNO_REMOVER_ZEROS_ESQUERDA_ID setting is read on every call and handed to
        // RetornoUtil with the message.
        return RetornoUtil.getNomeArquivoRetorno(env, MEConfig.getInstance().getBoolean(MEConfig.ME_KEYS.RETORNO_REMOVER_ZEROS_ESQUERDA_ID));
    }

    @Override
    public boolean reconhece(EMensagemCrua env) {
        // The type check must precede the cast below; the JSON recognizer runs last, only for
        // offline NFC-e prints.
        if (!(env instanceof EEnvelopeEnvioImpressao)) {
            return false;
        }
        EEnvelopeEnvioImpressao envelopeImpressao = (EEnvelopeEnvioImpressao) env;
        TIPO_EMISSAO tipoEmissao = envelopeImpressao.getEnvioImpressao().getTipoEmissao();
        if (!tipoEmissao.equals(TIPO_EMISSAO.OFF_NFCE)) {
            return false;
        }
        return ReconhecedorJsonSovos.newReconhecedorNfceEnvio().reconhece(env);
    }
}
