/*
 * Handles EEnvelopeEnvioEmissaoComImpressao messages that are neither Cielo POS nor non-printable
 * Oobj NFCe XML, and reuses the parent deliverer's print queueing. For each envelope, entregar
 * first queues the print envelope through the inherited enfileirarImpressao. It then serializes
 * the send-print response onto the local response queue. Last, it saves the XML when the print
 * envelope's emission type is OFF_NFCE. Binding and queueing errors become EntregaException, which
 * ends the loop at the failing envelope.
 */
package br.com.zenmeren.me.retorno;

import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioEmissaoComImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeEnvioImpressao;
import br.com.zenmeren.me.entidade.envelope.EEnvelopeImpressao;
import br.com.zenmeren.me.entidade.envelope.EMensagemCrua;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeEnvioImpressaoXmlBind;
import br.com.zenmeren.me.recepcao.cielo.reconhecedor.ReconhecedorPOSCielo;
import br.com.zenmeren.me.recepcao.oobj.reconhecedor.ReconhecedorNFCeXmlOobjNaoImprimivel;
import br.com.zenmeren.me.retorno.acoes.SalvamentoXmlOffNfce;
import br.com.zenmeren.me.retorno.exception.EntregaException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class EntregadorRespostaEnvelopeEnvioEmissaoComImpressao extends EntregadorRespostaEnvelopeEmissaoComImpressao {
    private static final Logger LOG = Logger.getLogger(EntregadorRespostaEnvelopeEnvioEmissaoComImpressao.class);

    public EntregadorRespostaEnvelopeEnvioEmissaoComImpressao(Element xent) throws IOException {
        super(xent);
    }

    @Override
    public boolean reconhece(EMensagemCrua msgProc, List<EMensagemCrua> msgs) {
        // Both recognizer singletons are called before the type test, so they see messages of
        // every type. The result is true only when both decline and the message is the
        // send-emission envelope.
        return !ReconhecedorPOSCielo.getInstance().reconhece(msgProc) && !ReconhecedorNFCeXmlOobjNaoImprimivel.getInstance().reconhece(msgProc) && msgProc instanceof EEnvelopeEnvioEmissaoComImpressao;
    }

    @Override
    public void entregar(List<EMensagemCrua> mensagensProcessaveis, Map<String, ? extends Object> props) throws EntregaException {
        LOG.info("Mensagem de EnvioEmissaoComImpressao reconhecida, separando e enfileirando localmente.");
        try {
            for (EMensagemCrua mensagem : mensagensProcessaveis) {
                EEnvelopeEnvioEmissaoComImpressao envelope = (EEnvelopeEnvioEmissaoComImpressao) mensagem;
                enfileirarImpressao(props, envelope.getEnvelopeImpressao());
                // The response is queued after the print job, so a failed print enqueue leaves
                // this envelope's response unqueued.
                enfileirarResposta(props, envelope.getEnvelopeEnvioImpressao());
                // Runs only after both queue steps succeed for this envelope.
                salvarXmlOffNfce(envelope.getEnvelopeImpressao());
            }
        } catch (BindingException | EnfileiramentoException e) {
            throw new EntregaException(e);
        }
    }


    /**
     * A null send-print envelope is skipped. Otherwise it is serialized to a String and put on the
     * same response queue name that the other deliverers in this package use.
     */
    protected void enfileirarResposta(Map<String, ? extends Object> props, EEnvelopeEnvioImpressao env) throws BindingException, EnfileiramentoException {
        if (env == null) {
            return;
        }
        EnfileiradorInsistente enfileirador = new EnfileiradorInsistente("oobj_nfe_respostas_MTP");
        String lote = EnvelopeEnvioImpressaoXmlBind.bind(env);
        enfileirador.enfileirar(lote, props);
    }

    private void salvarXmlOffNfce(EEnvelopeImpressao envelope) {
        // Only OFF_NFCE emissions are saved; any other emission type does nothing here.
        if (envelope.getTpEmis().equals(TIPO_EMISSAO.OFF_NFCE)) {
            SalvamentoXmlOffNfce salvamentoXmlOffNfce = new SalvamentoXmlOffNfce(envelope);
            salvamentoXmlOffNfce.salvar();
        }
    }

}
