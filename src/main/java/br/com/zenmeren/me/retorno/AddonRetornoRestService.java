/*
 * Queues a JSON notification about an NF-e document, event or inutilizacao for the emitting
 * company's webhook. The three public methods differ only in message type and in whether a UF is
 * sent. All of them go through enfileirarRetornoRestService, which checks the model, looks up the
 * company, builds the properties and body, and enqueues to oobj_resposta_rest_service. Failures of
 * the caught checked kinds are logged and swallowed, so callers get no signal that nothing was
 * sent.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.afp.FactoryUtil;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.nfe.entidade.EEmpresa;
import br.com.zenmeren.nfe.negocio.NEmpresa;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;
import br.com.zenmeren.util.exception.NaoEncontradoException;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.restservice.MensagemRestServiceDto;
import br.com.zenmeren.util.fila.restservice.RestServiceMensagemType;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.log4j.Logger;

public class AddonRetornoRestService {

    private static final Logger LOGGER = Logger.getLogger(AddonRetornoRestService.class);
    /**
     * Resolved once from the global factory at construction and reused for each lookup.
     */
    private final NEmpresa nEmpresa;

    public AddonRetornoRestService() {
        this.nEmpresa = FactoryUtil.getFactory().get(NEmpresa.class);
    }

    public void enfileirarDfe(UCpfCnpj documentoEmitente, TIPO_AMBIENTE tipoAmbiente, MODELO_ME modelo, Integer ano, Integer serie, Long numeroDocumento) {
        // Documents and events carry no UF, so their JSON holds a null UF.
        enfileirarRetornoRestService(documentoEmitente, tipoAmbiente, modelo, ano, serie, numeroDocumento, null, RestServiceMensagemType.DFE);
    }

    public void enfileirarEventoDfe(UCpfCnpj documentoEmitente, TIPO_AMBIENTE tipoAmbiente, MODELO_ME modelo, Integer ano, Integer serie, Long numeroDocumento) {
        enfileirarRetornoRestService(documentoEmitente, tipoAmbiente, modelo, ano, serie, numeroDocumento, null, RestServiceMensagemType.EVENTO_DFE);
    }

    public void enfileirarInutilizacaoDfe(UCpfCnpj documentoEmitente, TIPO_AMBIENTE tipoAmbiente, MODELO_ME modelo, Integer ano, Integer serie, Long numeroDocumento, UF ufEmitente) {
        enfileirarRetornoRestService(documentoEmitente, tipoAmbiente, modelo, ano, serie, numeroDocumento, ufEmitente, RestServiceMensagemType.INUTILIZACAO_DFE);
    }

    private void enfileirarRetornoRestService(UCpfCnpj documentoEmitente, TIPO_AMBIENTE tipoAmbiente, MODELO_ME modelo, Integer ano, Integer serie, Long numeroDocumento, UF ufEmitente, RestServiceMensagemType tipo) {
        // Other models return at once, with no company lookup.
        if (modelo.isNfe()) {
            try {
                EEmpresa empresa = nEmpresa.consultar(documentoEmitente);
                // isTrue treats a null flag as off; a missing company or missing parameters also
                // send nothing.
                if (empresa != null && empresa.getParametros() != null && BooleanUtils.isTrue(empresa.getParametros().getWebhookRetornoNfeAtivo())) {
                    Map<String, Object> parametros = getParametros(tipo);
                    String conteudoMensagem = getConteudoMensagem(documentoEmitente, tipoAmbiente, modelo, ano, serie, numeroDocumento, ufEmitente);
                    getEnfileirador().enfileirar(conteudoMensagem, parametros);
                }
            } catch (EnfileiramentoException | NaoEncontradoException | JsonProcessingException e) {
                LOGGER.error("Falha ao enfileirar Mensagem Rest Service NF-e", e);
            }
        }
    }

    private Map<String, Object> getParametros(RestServiceMensagemType tipo) {
        Map<String, Object> parametros = new HashMap<>();
        // The reprocessing count starts at zero, and tipo is the constant name, for example
        // "EVENTO_DFE".
        parametros.put("quantidade_reprocessamentos", 0);
        parametros.put("tipo", tipo.name());
        return parametros;
    }

    private String getConteudoMensagem(UCpfCnpj documentoEmitente, TIPO_AMBIENTE tipoAmbiente, MODELO_ME modelo, Integer ano, Integer serie, Long numeroDocumento, UF ufEmitente) throws JsonProcessingException {
        String ufSigla = ufEmitente != null ? ufEmitente.getSigla() : null;
        // The document number is sent unmasked, and the environment and model as their codes; a
        // new ObjectMapper is built on each call.
        return new ObjectMapper().writeValueAsString(new MensagemRestServiceDto(documentoEmitente.getNoMask(), tipoAmbiente.getValue(), modelo.getCodigoModeloAsInteger(), ano, serie, numeroDocumento, ufSigla));
    }

    /**
     * Protected so that a subclass can supply another enqueuer; the factory is asked to create one
     * for every message.
     */
    protected Enfileirador getEnfileirador() {
        return FactoryUtil.getFactory().create(EnfileiradorInsistente.class, new Object[] { "oobj_resposta_rest_service" });
    }

}
