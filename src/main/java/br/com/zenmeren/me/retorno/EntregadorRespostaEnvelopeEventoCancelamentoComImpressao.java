/*
 * Delivers cancellation events that carry a print job. For each
 * EEnvelopeEventoCancelamentoComImpressao, the whole envelope is bound with bindCompactado and
 * queued for printing, and then its inner DFe event is serialized and queued as a response. The
 * two enqueue methods use separate queues and payload forms: a byte array for printing and a
 * String for the response. Any binding or queueing failure is wrapped in EntregaException and
 * stops the loop.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoCancelamentoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoDFe;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeCancelamentoComImpressaoXmlBind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeEventoDFeXmlBind;
import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class EntregadorRespostaEnvelopeEventoCancelamentoComImpressao implements EntregadorResposta {
    private static final Logger LOG = Logger.getLogger(EntregadorRespostaEnvelopeEventoCancelamentoComImpressao.class);

    public EntregadorRespostaEnvelopeEventoCancelamentoComImpressao(Element xent) throws IOException {
    }

    @Override
    public boolean reconhece(EMensagemCrua msgProc, List<EMensagemCrua> msgs) {
        // A plain type test, so a null message is not recognized.
        return msgProc instanceof EEnvelopeEventoCancelamentoComImpressao;
    }

    @Override
    public void entregar(List<EMensagemCrua> mensagensProcessaveis, Map<String, ? extends Object> props) throws EntregaException {
        LOG.info("Mensagem de EventoCancelamentoComImpressao reconhecida, separando e enfileirando localmente.");
        try {
            for (EMensagemCrua mensagem : mensagensProcessaveis) {
                EEnvelopeEventoCancelamentoComImpressao envelope = (EEnvelopeEventoCancelamentoComImpressao) mensagem;
                // Printing is queued before the response, so a print failure leaves this
                // envelope's response, and all later envelopes, unprocessed.
                enfileirarImpressao(props, envelope);
                enfileirarResposta(props, envelope.getEnvelopeEventoDFe());
            }
        } catch (BindingException | EnfileiramentoException e) {
            throw new EntregaException(e);
        }
    }

    private void enfileirarImpressao(Map<String, ? extends Object> props, EEnvelopeEventoCancelamentoComImpressao env) throws BindingException, EnfileiramentoException {
        if (env == null) {
            return;
        }
        EnfileiradorInsistente enfileirador = new EnfileiradorInsistente("oobj_nfe_impressao_cancelamento_MTP");
        // bindCompactado returns a byte array, so this queue gets a binary payload, unlike the
        // String sent to the response queue.
        byte[] impressao = EnvelopeCancelamentoComImpressaoXmlBind.bindCompactado(env);
        enfileirador.enfileirar(impressao, props);
    }

    private void enfileirarResposta(Map<String, ? extends Object> props, EEnvelopeEventoDFe env) throws EnfileiramentoException, BindingException {
        // A cancellation envelope without an inner DFe event queues only its print job.
        if (env == null) {
            return;
        }
        EnfileiradorInsistente enfileirador = new EnfileiradorInsistente("oobj_nfe_respostas_MTP");
        enfileirador.enfileirar(EnvelopeEventoDFeXmlBind.bind(env), props);
    }

}
