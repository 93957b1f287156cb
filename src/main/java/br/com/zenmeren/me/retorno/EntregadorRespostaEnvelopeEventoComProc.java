/*
 * Delivers DFe event envelopes whose meta-message asks for the processed event to be saved. Each
 * one is queued as a response and then passed to SalvamentoProcEvento. reconhece and entregar
 * share the isSalvarProcEvento flag on the meta-message, and entregar clears that flag before
 * doing any work. Binding or queueing errors are wrapped in EntregaException.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeEventoDFeXmlBind;
import br.com.zenmeren.me.retorno.acoes.SalvamentoProcEvento;
import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class EntregadorRespostaEnvelopeEventoComProc implements EntregadorResposta {
    private static final Logger LOG = Logger.getLogger(EntregadorRespostaEnvelopeEventoComProc.class);

    public EntregadorRespostaEnvelopeEventoComProc(Element xent) {
    }

    @Override
    public boolean reconhece(EMensagemCrua msgProc, List<EMensagemCrua> msgs) {
        // The meta-message is read only after the type test passes, because && short-circuits.
        return msgProc instanceof EEnvelopeEventoDFe && msgProc.getMetaMensagem().isSalvarProcEvento();
    }

    @Override
    public void entregar(List<EMensagemCrua> mensagensProcessaveis, Map<String, ? extends Object> props) throws EntregaException {
        LOG.info("Mensagem de EmissaoComImpressao reconhecida, separando e enfileirando localmente.");
        try {
            for (EMensagemCrua mensagem : mensagensProcessaveis) {
                EEnvelopeEventoDFe envelope = (EEnvelopeEventoDFe) mensagem;
                // Clearing the flag first means this envelope no longer matches reconhece here or
                // in GeradorRespostaEnvelopeEventoComProc. The flag stays cleared even if the
                // queueing below fails.
                envelope.getMetaMensagem().setSalvarProcEvento(false);
                enfileirarResposta(props, envelope);
                // The save runs only after the response is queued, so a queueing exception skips
                // it.
                salvarProcEvento(envelope);
            }
        } catch (BindingException | EnfileiramentoException e) {
            throw new EntregaException(e);
        }
    }

    private void enfileirarResposta(Map<String, ? extends Object> props, EEnvelopeEventoDFe env) throws EnfileiramentoException, BindingException {
        // A null envelope is skipped.
        if (env == null) {
            return;
        }
        EnfileiradorInsistente enfileirador = new EnfileiradorInsistente("oobj_nfe_respostas_MTP");
        enfileirador.enfileirar(EnvelopeEventoDFeXmlBind.bind(env), props);
    }

    private void salvarProcEvento(EEnvelopeEventoDFe envelope){
        SalvamentoProcEvento salvamentoProcEvento = new SalvamentoProcEvento(envelope);
        salvamentoProcEvento.salvar();
    }
}
