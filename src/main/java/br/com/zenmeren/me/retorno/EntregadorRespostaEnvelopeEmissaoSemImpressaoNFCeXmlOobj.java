/*
 * Puts the lot of each emission-with-printing envelope on a local response queue, for envelopes
 * that the Oobj NFCe XML converter does not claim. reconhece picks the messages, and entregar
 * walks the list, casts each one and hands its lot to enfileirarResposta. A binding or queueing
 * failure is wrapped in EntregaException. That stops the loop, so envelopes earlier in the list
 * stay queued and later ones are never reached.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeLote;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteXmlBind;
import br.com.zenmeren.me.recepcao.oobj.ConversorEnvioNFCeXmlOobj;
import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class EntregadorRespostaEnvelopeEmissaoSemImpressaoNFCeXmlOobj implements EntregadorResposta {
    private static final Logger LOG = Logger.getLogger(EntregadorRespostaEnvelopeEmissaoSemImpressaoNFCeXmlOobj.class);
    /**
     * Appended to the base queue name, which gives the queue oobj_nfe_respostas_MTP.
     */
    private static final String SUFIXO_FILAS_PERIFERICO = "_MTP";

    public EntregadorRespostaEnvelopeEmissaoSemImpressaoNFCeXmlOobj(Element xent) {

    }

    @Override
    public boolean reconhece(EMensagemCrua msgProc, List<EMensagemCrua> msgs) {
        // instanceof is false for null, so a null message returns false before the static Oobj
        // check runs.
        return (msgProc instanceof EEnvelopeEmissaoComImpressao) && !ConversorEnvioNFCeXmlOobj.s_reconhece(msgProc);
    }

    @Override
    public void entregar(List<EMensagemCrua> mensagensProcessaveis, Map<String, ?> props) throws EntregaException {
        LOG.info("Mensagem de EmissaoComImpressao reconhecida, separando e enfileirando localmente.");
        try {
            for (EMensagemCrua mensagem : mensagensProcessaveis) {
                // The cast relies on reconhece having accepted every message in the list; any
                // other type throws ClassCastException, which is not wrapped.
                EEnvelopeEmissaoComImpressao envelope = (EEnvelopeEmissaoComImpressao) mensagem;
                enfileirarResposta(props, envelope.getEnvelopeLote());
            }
        } catch (BindingException | EnfileiramentoException e) {
            throw new EntregaException(e);
        }
    }

    private void enfileirarResposta(Map<String, ?> props, EEnvelopeLote env) throws BindingException, EnfileiramentoException {
        // An envelope without a lot is skipped, and the delivery does not fail.
        if (env == null) {
            return;
        }
        // A new queuer is built on each call, so one per envelope.
        EnfileiradorInsistente enfileirador = new EnfileiradorInsistente("oobj_nfe_respostas" + SUFIXO_FILAS_PERIFERICO);
        String lote = EnvelopeLoteXmlBind.bind(env, true);
        enfileirador.enfileirar(lote, props);
    }

}
