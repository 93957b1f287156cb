/*
 * Print consumer for cancellation events that carry a print envelope. It overrides novaMensagem
 * directly rather than processar: it unwraps the object payload, unbinds it with the compacted
 * binding and calls the service. The base class still supplies the queue, idle handling, rejects
 * queue and the retry decision in tratarFalhaImpressao. The re-enqueue override changes only the
 * log text, and it reaches the queue writer through getEnfileirador because the base field is
 * private.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeEventoCancelamentoComImpressao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeCancelamentoComImpressaoXmlBind;
import br.com.zenmeren.me.impressao.exception.ImpressaoException;
import br.com.zenmeren.me.impressao.servicos.InterfaceImpressao;
import br.com.zenmeren.me.impressao.servicos.ServicoImpressaoFacade;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.EnfileiramentoException;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumidorImpressaoComCancelamento extends ConsumidorImpressao {

    private static final Logger LOG = LoggerFactory.getLogger(ConsumidorImpressaoComCancelamento.class);

    public ConsumidorImpressaoComCancelamento() {
        super();
    }

    /**
     * Takes the facade service, which is passed up as the base print interface.
     */
    public ConsumidorImpressaoComCancelamento(String idFila, ServicoImpressaoFacade servico, ConfigImpressao config) {
        super(idFila, servico, config);
    }

    public ConsumidorImpressaoComCancelamento(String idFila, InterfaceImpressao servico, String messageSelector,
            boolean filaIdleManagerEnabled, Integer timeToSleep, Long sleepingTime, String nomeImpressora) {

        super(idFila, servico, messageSelector, filaIdleManagerEnabled, timeToSleep, sleepingTime, nomeImpressora);
    }

    /**
     * The base processar is never called from this path, so the base envelope type and its
     * access-key logging are bypassed.
     */
    @Override
    public boolean novaMensagem(String fila, Message msg) {

        idleRegisterActivity();

        Serializable obj;
        try {
            if (!(msg instanceof ObjectMessage)) {
                return rejeitarInesperada(
                        msg.getClass().getName() + (msg instanceof TextMessage ? ":\r\n" + ((TextMessage) msg).getText() : ""));
            } else {
                obj = ((ObjectMessage) msg).getObject();
            }
        } catch (JMSException e) {
            LOG.error(e.getMessage(), e);
            return false;
        }

        EEnvelopeEventoCancelamentoComImpressao env;
        try {
            // The payload must be the compacted byte form; a binding failure sends the raw payload
            // to the rejects queue.
            env = EnvelopeCancelamentoComImpressaoXmlBind.unbindCompactado((byte[]) obj);
        } catch (BindingException e) {
            LOG.error(e.getMessage(), e);
            return rejeitarInesperada(obj);
        }

        try {
            servico.processar(env);

            return true;
        } catch (BoletoComDadosInvalidosException e) {
            // The access key comes from the event's inner print envelope.
            LOG.warn(String.format("Vou descartar essa impressao porque o boleto possui dados invalidos: %s. ME:\n%s ",
                    e.getMessage(), env.getEnvelopeImpressao().getChaveAcesso()), e);

            return true;
        } catch (ImpressaoException e) {
            // Uses the overload without an envelope, so a print failure here logs no access key
            // before the retry decision.
            return tratarFalhaImpressao(msg, e);
        }
    }

    @Override
    protected boolean enfileirarAoFinalDaFila(Message msg, ImpressaoException ex) throws InterruptedException {
        LOG.debug("Tem outras mensagems, coloco esta no fim da fila");

        try {
            getEnfileirador().enfileirar(msg);

            Thread.sleep(TEMPO_ESPERA_ENFILEIRAMENTO_MS);

            return true;
        } catch (EnfileiramentoException e) {
            LOG.error(String.format("Falha ao reenfileirar mensagem de impressao com cancelamento %s", e.getMessage()), e);
            return false;
        }
    }

    @Override
    protected String getNomeThread() {
        // The base constructor reads this to build the thread name. For example, when the shared
        // counter is 3 and the printer is P, the thread is ConsumidorImpressaoComCancelamento-3-P.
        return "ConsumidorImpressaoComCancelamento-";
    }

}
