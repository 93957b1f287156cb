/*
 * Static helpers shared by the Sovos JSON converters. They find the message originator, copy
 * optional values only when present, and load the document series from per-CNPJ configuration.
 * Sending messages take the originator from the JSON issuer, and cancellations take it from the
 * access key. Each call creates its own ObjectMapper.
 */
package br.com.zenmeren.me.recepcao.sovos.json;

import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.recepcao.exception.ConversaoException;
import br.com.zenmeren.me.recepcao.sovos.json.dto.JsonSovosEmitenteDTO;
import br.com.zenmeren.me.recepcao.sovos.json.dto.cancelamento.JsonSovosCancelamentoDTO;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.mensagem.MensagemBuilder;
import br.com.zenmeren.util.UCpfCnpj;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JsonSovosUtil {

    private static final Logger LOG = Logger.getLogger(JsonSovosUtil.class);

    private JsonSovosUtil() {
    }

    public static String identificarOriginador(final EMensagemCrua msg) {
        // Returns "" when parsing or binding fails, and the error is only logged.
        final ObjectMapper mapper = new ObjectMapper();
        String emitente = "";
        try {
            final JsonNode jsonNode = mapper.readTree(msg.getConteudo());
            // The /document/issuer subtree is re-serialized and bound on its own to
            // JsonSovosEmitenteDTO.
            final String emitenteJson = jsonNode.at("/document/issuer").toString();
            final JsonSovosEmitenteDTO emitenteDto = mapper.readValue(emitenteJson, JsonSovosEmitenteDTO.class);
            emitente = emitenteDto.getDocumento();
        } catch (final IOException e) {
            LOG.error("Nao foi possivel fazer parse da mensagem para obter o originador.", e);
        }
        return emitente;
    }

    /**
     * The originator is the emitter CNPJ taken from the access key, not any JSON field. A parse
     * failure or a missing key returns null, unlike identificarOriginador, which returns "".
     */
    public static String identificarOriginadorCancelamento(final EMensagemCrua msg) {
        final String conteudo = msg.getConteudo();
        final ObjectMapper mapper = new ObjectMapper();

        JsonSovosCancelamentoDTO jsonSovosCancelamentoDTO;
        try {
            jsonSovosCancelamentoDTO = mapper.readValue(conteudo, JsonSovosCancelamentoDTO.class);
        } catch (final IOException e) {
            LOG.error("Nao foi possivel fazer parse da mensagem de cancelamento para obter o originador.", e);
            return null;
        }
        if (jsonSovosCancelamentoDTO.getChaveAcesso() == null) {
            return null;
        }

        // A leading "CFe" prefix, in any case, is removed before the key is parsed, as the
        // converter does.
        final ChaveAcesso chaveAcesso = new ChaveAcesso(StringUtils.removeStartIgnoreCase(jsonSovosCancelamentoDTO.getChaveAcesso(), "CFe"));
        // The returned CNPJ is unmasked.
        return chaveAcesso.getCnpjEmitente().getNoMask();
    }

    public static void setAttributeIfNotBlank(final String campo, final Consumer<String> setter) {
        // Null, empty and whitespace-only strings are skipped, and the setter is not called.
        if (StringUtils.isNotBlank(campo)) {
            setter.accept(campo);
        }
    }

    public static void setAttributeIfNotBlank(final Long campo, final Consumer<Long> setter) {
        // Only null is skipped, so zero is still passed to the setter.
        if (campo != null) {
            setter.accept(campo);
        }
    }

    public static String getSerie(final UCpfCnpj cnpj) throws ConversaoException {
        // The series is looked up in the configuration of the given CNPJ, taken without mask.
        final MTPConfig config = MTPConfig.getInstance(cnpj.getNoMask());
        final String serie = config.getString(MTPConfig.MTP_KEYS.SERIE);
        // A null or empty series stops conversion with a message asking for the company fixed-data
        // setting.
        if (StringUtils.isEmpty(serie)) {
            final String msg = "Nao foi possivel carregar a serie do documento. Preencha o campo nas configuracoes de dados fixos da empresa.";
            throw new ConversaoException(MensagemBuilder.mensagem(MensagemBuilder.FALHA_CONVERSAO_TXT_OOBJ), msg);
        }
        return serie;
    }
}
