/*
 * Print consumer for batches of envelopes grouped under pre-print records, optionally tied to a
 * route named in a message property. It reads the object payload, unbinds it with the pre-print
 * binding, and hands the whole batch to the service in one call. Unreadable messages go to the
 * rejects queue, and print failures follow the base retry policy.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoComPreImpressaoBeanUnbind;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeImpressaoComPreImpressaoXmlBind;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumidorImpressaoComPreImpressao extends ConsumidorImpressao{
    private static final Logger LOG = LoggerFactory
            .getLogger(ConsumidorImpressaoComPreImpressao.class);


    /**
     * This is the only constructor, so every instance has a queue, a running thread and a
     * pre-print service.
     */
    public ConsumidorImpressaoComPreImpressao(String idFila, ServicoImpressaoComPreImpressao servicoPreImpressao, ConfigImpressao config) {
        super(idFila, servicoPreImpressao, config);
    }

    @Override
    public synchronized boolean novaMensagem(String fila, Message msg) {
        idleRegisterActivity();

        Serializable mensagem;

        try {
            if (msg instanceof ObjectMessage) {
                mensagem = ((ObjectMessage) msg).getObject();
            } else {
                return rejeitarInesperada(
                        msg.getClass().getName() + (msg instanceof TextMessage ? ":\r\n" + ((TextMessage) msg).getText() : ""));
            }
        } catch (JMSException e) {
            // Only this fixed text is logged, not the exception, and false is returned without
            // rejecting the message.
            LOG.error("Erro ao obter mensagem da fila");
            return false;
        }

        EnvelopeImpressaoComPreImpressaoBeanUnbind env;
        String rota;
        try {
            env = EnvelopeImpressaoComPreImpressaoXmlBind.getInstance().unbind((byte[])
                    mensagem);
            // The route property is read in the same try block as the unbind, so a JMS failure
            // here also sends the payload to the rejects queue.
            rota = msg.getStringProperty("PRE_ROTA");
        } catch (BindingException|JMSException e) {
            LOG.error("Erro ao deserializar mensagem");
            return rejeitarInesperada(mensagem);
        }

        try {
            if(StringUtils.isNotBlank(rota)) {
                // The NF-e count sums the envelope lists of all pre-print records; for example,
                // records with 3 and 2 envelopes log 5. Nothing is logged when there is no route.
                LOG.info("Iniciando processamento pré impressao Rota: {} e com: {} NF-e(s)",
                        rota, env.getEImpressoesComPreImpressaoUnbind().stream().map(impressao ->
                                impressao.getEnvelopesImpressao().size()).reduce(0, Integer::sum));
            }

            getServicoImpressao().processar(env);

            return true;
        } catch (BoletoComDadosInvalidosException e) {
            LOG.warn(String.format("Vou descartar essa impressao porque o a pré impressão possui dados invalidos: %s. ME:%n %s ",
                    e.getMessage(), env.getChaveAcesso()), e);

            return true;
        } catch (ImpressaoException e) {
            // No envelope is passed, so the base retry policy logs no access key.
            return tratarFalhaImpressao(msg, e);
        }
    }

    @Override
    protected boolean enfileirarAoFinalDaFila(Message msg, ImpressaoException e) throws InterruptedException {
        LOG.debug("Tem outras mensagems, coloco esta no fim da fila");
        try {
            getEnfileirador().enfileirar(msg);

            Thread.sleep(TEMPO_ESPERA_ENFILEIRAMENTO_MS);

            return true;
        } catch (EnfileiramentoException e1) {
            // Logs the re-enqueue failure's message, with the print failure attached as the
            // exception.
            LOG.error(String.format("Falha ao reenfileirar mensagem de impressao com pré impressão %s", e1.getMessage()), e);
            return false;
        }
    }

    @Override
    protected String getNomeThread() {
        return "ConsumidorImpressaoComPreImpressao-";
    }


}
