/*
 * Consumes batch print messages from the queue given to the constructor, filtered by the
 * configured message selector. Each message must be an ObjectMessage whose payload is decoded into
 * an EEnvelopeLoteImpressao and handed to the ImpressaoLote service, together with a pending index
 * looked up by JMS message ID in a shared pending-prints config. The entry is removed once the
 * service returns. Unexpected message types and payloads that fail to decode go to a rejects queue
 * instead. Subclasses replace processar to decode other envelope formats and reuse the rest of
 * this flow.
 */
package br.com.zenmeren.me.impressao;

import br.com.zenmeren.me.entidade.envelope.EEnvelopeLoteImpressao;
import br.com.zenmeren.me.entidade.envelope.xmlbind.EnvelopeLoteImpressaoXmlBind;
import br.com.zenmeren.me.impressao.servicos.ImpressaoLote;
import br.com.zenmeren.util.config.Config;
import br.com.zenmeren.util.config.ConfigPool;
import br.com.zenmeren.util.enums.CONFIG_ARQUIVO;
import br.com.zenmeren.util.exception.BindingException;
import br.com.zenmeren.util.fila.ConsumidorNotificante;
import br.com.zenmeren.util.fila.ConsumidorNotificanteBuilder;
import br.com.zenmeren.util.fila.Enfileirador;
import br.com.zenmeren.util.fila.EnfileiradorInsistente;
import br.com.zenmeren.util.fila.EnfileiramentoException;
import br.com.zenmeren.util.fila.FilaIdleManager;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumidorLoteImpressao extends ConsumidorImpressao
{
    private static final Logger LOG;
    /**
     * Static, so every instance and every subclass share one map from JMS message ID to pending
     * index.
     */
    protected static final Config IMPRESSAO_PENDENTES;
    private static int counter;
    private final ConsumidorNotificante consumidor;
    private final Enfileirador filaRejeitos;
    private FilaIdleManager idleManager;
    private ImpressaoLote servicoImpressaoLote;
    
    static {
        LOG = LoggerFactory.getLogger(ConsumidorLoteImpressao.class);
        IMPRESSAO_PENDENTES = ConfigPool.getConfig(CONFIG_ARQUIVO.IMPRESSOES_PENDENTES.getNomeConfig());
        ConsumidorLoteImpressao.counter = 1;
    }
    
    public ConsumidorLoteImpressao(final String fila, final ImpressaoLote servico, final ConfigImpressao config) {
        this.servicoImpressaoLote = servico;
        ConsumidorLoteImpressao.IMPRESSAO_PENDENTES.setDynamic(true);
        this.consumidor = new ConsumidorNotificanteBuilder(fila, null, this).withSelector(config.getMessageSelector()).build();
        // The idle manager is always created and notified on each message, but it is wired to the
        // consumer only when idle mode is enabled.
        this.idleManager = new FilaIdleManager(config.getTimeToSleep());
        if (config.getFilaIdleManagerEnabled()) {
            this.consumidor.setDelayIfEmptyIdle(config.getSleepingTime());
            this.consumidor.setTimeoutIdle(4000L);
            this.consumidor.setIdleModeEnabled(true);
            this.idleManager.addIdleListener(this.consumidor);
        }
        else {
            this.consumidor.setIdleModeEnabled(false);
        }
        this.filaRejeitos = new EnfileiradorInsistente("oobj_nfe_rejeitos_impressao_lote");
        // Post-increment, so the first thread is named "ConsumidorLoteImpressao-1-" followed by
        // the normal printer's name.
        final Thread t = new Thread(this.consumidor, new StringBuilder("ConsumidorLoteImpressao-").append(ConsumidorLoteImpressao.counter++).append("-").append(config.getImpressoraNormal().getNomeImpressora()).toString());
        t.setDaemon(false);
        t.start();
    }
    
    @Override
    public synchronized boolean novaMensagem(final String fila, final Message msg) {
        this.idleManager.registerActivity();
        Serializable obj = null;
        // A message with no pending entry gets index "0"; this default is also the getProperty
        // fallback.
        String indicePendente = "0";
        String jmsMessageID = "jmsID";
        try {
            // If getJMSMessageID throws here, the catch below returns false before any processing
            // starts.
            indicePendente = ConsumidorLoteImpressao.IMPRESSAO_PENDENTES.getProperty(msg.getJMSMessageID(), "0");
            jmsMessageID = msg.getJMSMessageID();
            if (!(msg instanceof ObjectMessage)) {
                // The rejected text is the message class name, followed by CRLF and the body when
                // the message is a TextMessage; the result of the rejection becomes the return
                // value.
                return this.rejeitarInesperada(new StringBuilder(String.valueOf(msg.getClass().getName())).append(msg instanceof TextMessage ? new StringBuilder(":\r\n").append(((TextMessage)msg).getText()).toString() : "").toString());
            }
            obj = ((ObjectMessage)msg).getObject();
        }
        catch (JMSException e) {
            ConsumidorLoteImpressao.LOG.error("Erro ao obter mensagem da fila");
            return false;
        }
        // Called outside the try, so failures inside processar are not caught by this method.
        return this.processar(obj, indicePendente, jmsMessageID, msg);
    }
    
    protected boolean processar(final Serializable obj, final String indicePendente, final String jmsMessageID, final Message msg) {
        EEnvelopeLoteImpressao env = null;
        try {
            env = EnvelopeLoteImpressaoXmlBind.unbind((byte[])obj);
        }
        catch (BindingException e) {
            ConsumidorLoteImpressao.LOG.error("Erro ao deserializar mensagem");
            return this.rejeitarInesperada(obj);
        }
        // The index string is unboxed to int; a stored value that is not numeric would throw
        // NumberFormatException here.
        this.servicoImpressaoLote.processar(env, env.getImpressora(), (int)Integer.valueOf(indicePendente), jmsMessageID);
        // The entry is removed only after the service returns, so a failure in the service leaves
        // it in place.
        ConsumidorLoteImpressao.IMPRESSAO_PENDENTES.getProperties().remove(jmsMessageID);
        return true;
    }
    
    @Override
    public boolean rejeitarInesperada(final Serializable msg) {
        ConsumidorLoteImpressao.LOG.error(new StringBuilder("Encontrei na fila de impresao em lote mensagem inesperada. Vai pra fila de rejeitos (oobj_nfe_rejeitos_impressao_lote):\n").append(msg).toString());
        try {
            this.filaRejeitos.enfileirar(msg);
            return true;
        }
        catch (EnfileiramentoException e) {
            ConsumidorLoteImpressao.LOG.error(new StringBuilder("Erro ao enfileirar na fila de rejeitos. A mensagem ficara na fila de impressao: ").append(e.getMessage()).toString(), e);
            return false;
        }
    }
    
    public ImpressaoLote getServico() {
        return this.servicoImpressaoLote;
    }
}
