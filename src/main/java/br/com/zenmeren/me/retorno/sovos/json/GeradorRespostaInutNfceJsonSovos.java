/*
 * Builds the JSON reply for an NFC-e number-range invalidation. The XML return document is
 * converted to JSON, its retInutNFe/infInut node is read, and the fields are copied into a DTO
 * that Jackson serializes. reconhece picks the raw messages this generator handles by delegating
 * to the NFC-e invalidation recognizer.
 */
package br.com.zenmeren.me.retorno.sovos.json;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeInutilizacao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.sovos.json.ReconhecedorJsonSovos;
import br.com.zenmeren.me.retorno.oobj.GeradorRespostaInutNFeXmlOobj;
import br.com.zenmeren.me.retorno.sovos.json.dto.JsonSovosRetInutilizacaoEmitenteDTO;
import br.com.zenmeren.me.retorno.sovos.json.dto.JsonSovosRetornoInutilizacaoDTO;
import br.com.zenmeren.util.UF;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.underscore.lodash.U;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * Gerador de resposta para as mensagens
 * de inutilização de NFC-e no formato JSON da Sovos.
 *
 */
public class GeradorRespostaInutNfceJsonSovos extends GeradorRespostaInutNFeXmlOobj {

    private static final Logger LOG = Logger.getLogger(GeradorRespostaInutNfceJsonSovos.class);

    /**
     * The model is fixed here rather than read from the return, since this generator only serves
     * NFC-e.
     */
    private static final String MODELO_NFCE = "65";
    /**
     * Only this status marks the invalidation as granted; any other value leaves disabled false.
     */
    private static final String CSTAT_INUT_HOMOLOGADA = "102";

    @Override
    protected String converterRespostaString(Document retDoc, EEnvelopeInutilizacao env) {
        LOG.info("Convertendo resposta para Json - Inicio");
        ObjectMapper mapper = new ObjectMapper();
        JsonSovosRetornoInutilizacaoDTO inutDto = new JsonSovosRetornoInutilizacaoDTO();

        try {
            // Each at() uses a JSON Pointer; a missing path yields a missing node whose asText is
            // empty, so absent fields become empty strings instead of failing.
            JsonNode infInut = mapper.readTree(U.xmlToJson(aplicarNamespace(retDoc.asXML())))
                                     .at("/retInutNFe/infInut");
            String cStat = infInut.at("/cStat").asText();

            // For example, cStat "102" sets disabled true, while any other code sets it false but
            // is still copied into cstatSefaz.
            inutDto.setDisabled(cStat.equals(CSTAT_INUT_HOMOLOGADA));
            inutDto.setCstatSefaz(cStat);
            inutDto.setMensagemSefaz(infInut.at("/xMotivo").asText());
            inutDto.setDataRegistroEvento(infInut.at("/dhRecbto").asText());
            inutDto.setNumeroProtocolo(infInut.at("/nProt").asText());
            inutDto.setModelo(MODELO_NFCE);
            inutDto.setNumeroInicial(infInut.at("/nNFIni").asText());
            inutDto.setNumeroFinal(infInut.at("/nNFFin").asText());
            inutDto.setSerie(infInut.at("/serie").asText());
            inutDto.setAno(infInut.at("/ano").asText());

            JsonSovosRetInutilizacaoEmitenteDTO emitenteDTO = new JsonSovosRetInutilizacaoEmitenteDTO();
            emitenteDTO.setDocumento(infInut.at("/CNPJ").asText());
            // The numeric cUF code is turned into the state's description through UF.fromCodigo.
            emitenteDTO.setUf(UF.fromCodigo(infInut.at("/cUF").asText()).getDescricao());
            inutDto.setEmitente(emitenteDTO);

            LOG.info("Convertendo resposta para Json - Fim");
            return mapper.writeValueAsString(inutDto);
        } catch (IOException e) {
            LOG.error("Ocorreu um erro ao converter a resposta.", e);
            // On a parse or serialization IOException, callers receive an empty string, and the
            // cause appears only in the log.
            return "";
        }
    }

    @Override
    public boolean reconhece(EMensagemCrua env) {
        return ReconhecedorJsonSovos.newReconhecedorNfceInut().reconhece(env);
    }

    // Converte o XML recebido diretamente para JSON.
    protected String converterRespostaString(String xml) {
        // Unlike the overload above, this converts the given XML as-is, with no namespace step and
        // no DTO mapping.
        return U.xmlToJson(xml);
    }

}
